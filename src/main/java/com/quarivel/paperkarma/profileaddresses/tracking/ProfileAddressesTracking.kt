/*
 * Declares an empty class for tracking on the profile addresses screen.
 */
package com.quarivel.paperkarma.profileaddresses.tracking

class ProfileAddressesTracking
