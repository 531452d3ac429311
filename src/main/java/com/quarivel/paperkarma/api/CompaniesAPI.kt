package com.quarivel.paperkarma.api

import com.quarivel.paperkarma.api.shared.CommonHeaders
import com.quarivel.paperkarma.api.shared.PKApiImpl
import com.quarivel.paperkarma.model.ManualCompanySearchMatch
import io.reactivex.Observable

class CompaniesAPI {
    /**
     * Perform an autocomplete on companies
     *
     * @param term the text to search for
     * @return a List&lt;ManualCompanySearchMatch&gt;
     */
    fun searchCompanies(term: String): Observable<List<ManualCompanySearchMatch>> {
        // This call has no auth check and sends no access token, only the accept headers.
        val headers = CommonHeaders.getAcceptHeaders()
        return PKApiImpl.service.autocompleteCompany(headers, term)
    }
}
