/*
 * Holds a single mutable string, good, for a vote request.
 */
package com.quarivel.paperkarma.model.request

class VoteRequest (var good : String) { }
