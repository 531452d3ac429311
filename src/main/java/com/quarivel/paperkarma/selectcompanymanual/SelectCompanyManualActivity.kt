/*
 * Screen where the user picks a company by hand. It shows a SelectCompanyManualFragment built from
 * the HorusState's horusResult list and swaps in a search fragment while the toolbar search item
 * is expanded. finishWithSelection records a tracking event and returns a CompanySelectionResult
 * with RESULT_OK. finishWithoutSelection returns a null match with NO_MANUAL_CHOICE. HorusState
 * arrives in the launch intent and is saved into the instance state under the same key, so
 * onCreate can restore it after recreation.
 */
package com.quarivel.paperkarma.selectcompanymanual

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.Match
import com.quarivel.paperkarma.model.ui.HorusState
import com.quarivel.paperkarma.selectcompanymanual.CompanySelectionResult.ChooseCompany
import com.quarivel.paperkarma.selectcompanymanual.tracking.SelectCompanyManualTracking

class SelectCompanyManualActivity : AppCompatActivity() {

  private val tracking = SelectCompanyManualTracking()

  /**
   * Created once per activity instance and reused on every search expansion, so all queries go to
   * the same fragment.
   */
  private val searchFragment = SelectCompanyManualSearchFragment.newInstance()
  /**
   * Assigned in onCreate through initSelectCompanyFragment; the collapse listener switches back to
   * this same instance.
   */
  private lateinit var selectCompanyManualFragment: SelectCompanyManualFragment
  private lateinit var horusState: HorusState

  companion object {
    private const val HORUS_STATE = "horus_state_suggestion_extras"
    private const val SELECTION_COMPANY_RESULT = "selection_company_result_extras"
    private const val FRAGMENT_TAG = "Fragment Tag"


    fun createIntent(context: Context, horusState: HorusState): Intent {
      val intent = Intent(context, SelectCompanyManualActivity::class.java)
      intent.putExtra(HORUS_STATE, horusState)
      return intent
    }
  }

  /**
   * A null horusResult gives the fragment an empty list instead of failing.
   */
  private fun initSelectCompanyFragment() {
    selectCompanyManualFragment =
      SelectCompanyManualFragment.newInstance(
        horusState.horusResult?.all
          ?: arrayListOf()
      )
  }

  private fun replaceFragment(currentFragment: Fragment) {
    // replace removes whatever fragment sits in the container and tags the new one with
    // FRAGMENT_TAG, which onBackPressed uses to tell which fragment is showing.
    supportFragmentManager
      .beginTransaction()
      .replace(R.id.make_file_share_frame_layout, currentFragment, FRAGMENT_TAG)
      .commit()
  }

  private fun setCloseIcon(view: SearchView, resId: Int): ImageView {
    // Reaches SearchView's internal close button through its appcompat id; the cast throws if that
    // view is absent or is not an ImageView.
    val close = view.findViewById(androidx.appcompat.R.id.search_close_btn) as ImageView
    close.setImageResource(resId)
    return close
  }

  private fun setMaxQueryLength(view: SearchView, maxLength: Int): TextView {
    val search = view.findViewById(androidx.appcompat.R.id.search_src_text) as TextView
    // Replaces any existing input filters with a single length cap.
    search.filters = arrayOf(InputFilter.LengthFilter(maxLength))
    return search
  }

  private fun setupSearchView(menu: Menu) {
    val searchMenuItem: MenuItem = menu.findItem(R.id.search)
    val searchView: SearchView = searchMenuItem.actionView as SearchView
    searchView.queryHint = getString(R.string.select_company_manual_screen_search)
    // 100 matches the upper bound of the query range checked in onQueryTextChange.
    setMaxQueryLength(searchView, 100)
    setCloseIcon(searchView, R.drawable.ic_close)

    searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
      // Returning false leaves submission to SearchView's default handling; searching happens
      // while the user types.
      override fun onQueryTextSubmit(query: String): Boolean {
        return false
      }

      override fun onQueryTextChange(newText: String): Boolean {
        // Only queries of 3 to 100 characters reach the search fragment; for example, "ab" is
        // ignored, while "abc" triggers a search.
        if (newText.length in (3..100)) {
          searchFragment.search(newText)
        }
        return true
      }
    })
    searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
      // Returning true from both callbacks lets the item actually collapse or expand after the
      // fragment swap.
      override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
        replaceFragment(selectCompanyManualFragment)
        return true
      }

      override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
        replaceFragment(searchFragment)
        return true
      }
    })
  }

  private fun showUnselectedCompanyDialog() {
    val alertDialog = AlertDialog.Builder(this).create()
    alertDialog.setTitle(getString(R.string.company_not_selected_alert_dialog_title))
    alertDialog.setMessage(getString(R.string.company_not_selected_alert_dialog_message))
    // The negative button ends the screen with no manual choice, while the positive one only
    // dismisses the dialog so the user can keep choosing.
    alertDialog.setButton(
      AlertDialog.BUTTON_NEGATIVE,
      getString(R.string.company_not_selected_alert_dialog_title_negative_button)
    ) { _, _ -> finishWithoutSelection() }
    alertDialog.setButton(
      AlertDialog.BUTTON_POSITIVE,
      getString(R.string.company_not_selected_alert_dialog_title_positive_button)
    ) { dialog, _ ->
      dialog.dismiss()
    }
    alertDialog.show()
  }

  fun finishWithSelection(match: Match?, selectionType: ChooseCompany) {
    // Tracking runs before the result is set, on every exit, including finishWithoutSelection.
    tracking.trackScanMailGotCompany()
    val companyChosenResult = CompanySelectionResult(match, selectionType)
    val returnIntent = Intent()
    // The result travels under SELECTION_COMPANY_RESULT, and the receiving side must read that
    // same key.
    returnIntent.putExtra(SELECTION_COMPANY_RESULT, companyChosenResult)
    setResult(RESULT_OK, returnIntent)
    finish()
  }

  fun finishWithoutSelection() = finishWithSelection(null, ChooseCompany.NO_MANUAL_CHOICE)

  override fun onBackPressed() {
    // Back is handled without calling super. When the tagged fragment is the list, the
    // confirmation dialog opens; otherwise this method takes no action.
    val fragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
    if (fragment is SelectCompanyManualFragment) {
      showUnselectedCompanyDialog()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_select_company_manual)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    title = "Select Company"
    // On first launch HorusState comes from the intent; after recreation it comes from the bundle
    // written in onSaveInstanceState. In either case a missing value throws through !!.
    horusState = when (savedInstanceState) {
      null -> intent.getParcelableExtra<HorusState>(HORUS_STATE)!!
      else -> savedInstanceState.getParcelable<HorusState>(HORUS_STATE)!!
    }
    initSelectCompanyFragment()
    // The list fragment is rebuilt and put back on every create, including after recreation.
    replaceFragment(selectCompanyManualFragment)
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    super.onCreateOptionsMenu(menu)
    val inflater: MenuInflater = menuInflater
    inflater.inflate(R.menu.select_company_manual, menu)
    setupSearchView(menu)

    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      android.R.id.home -> {
        // The toolbar up arrow follows the same path as the back key, including the confirmation
        // dialog.
        onBackPressed()
        return true
      }
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Saved so that onCreate can restore it when savedInstanceState is non-null.
    outState.putParcelable(HORUS_STATE, horusState)
  }
}
