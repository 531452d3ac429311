/*
 * Declares an empty class with no members; PKWebViewActivity holds one instance.
 */
package com.quarivel.paperkarma.pkwebview.tracking

class PKWebViewTracking {
}
