/*
 * Holds a company found by manual search and converts it into a Match, carrying across the id,
 * name, mailer type, phone, instructions and verified flag, with the score set to zero.
 */
package com.quarivel.paperkarma.model

import com.google.gson.annotations.SerializedName

class ManualCompanySearchMatch(

        var id: Int,
        var value: String,

        @SerializedName("mailer_type")
        val mailerType: String?,

        val phone: String?,
        val instructions: String?,
        val verified: Boolean
) {
        fun toMatch() =
                Match(
                        id = this.id,
                        text = this.value,
                        score = 0F,
                        mailerType = this.mailerType,
                        phone = this.phone,
                        instructions = this.instructions,
                        verified = this.verified
                )
}
