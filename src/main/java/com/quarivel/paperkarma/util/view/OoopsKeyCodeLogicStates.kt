/*
 * Declares two constants, fromConfirmScan and fromRequestDetails, for callers to branch on.
 */
package com.quarivel.paperkarma.util.view

enum class OoopsKeyCodeLogicStates {

    fromConfirmScan,
    fromRequestDetails
}
