/*
 * Gets the match a user picks from the list of results.
 */
package com.quarivel.paperkarma.horus

import com.quarivel.paperkarma.model.Match

interface HorusCallback {

	fun onMatchSelected(match: Match)
}
