/*
 * Bottom sheet dialog that offers help actions for a given brand and product. onCreateView
 * inflates the layout, assigns myView and only then calls setupButtons, since every listener is
 * found through myView. One button opens a tutorial page chosen by brand and product. Another
 * opens the FAQ address from resources and finishes the host activity. The remaining two only
 * dismiss the sheet.
 */
package com.norterix.tracmo.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.norterix.tracmo.R
import com.norterix.tracmo.ViewIds
import com.norterix.tracmo.util.TracMoUtils

/**
 * brand and product only select the tutorial link that btn1 opens. They are kept in the
 * arguments, so the sheet can be made again after a configuration change.
 */
class HelpBottomSheet() : BottomSheetDialogFragment() {

    constructor(brand: String, product: String) : this() {
        arguments = Bundle().apply { putString("brand", brand); putString("product", product) }
    }

    /**
     * Read again on each access rather than cached. requireArguments throws if no Bundle was set,
     * and a missing key yields null, which matches no brand below.
     */
    private val brand get() = requireArguments().getString("brand")
    private val product get() = requireArguments().getString("product")

    private lateinit var myView: View

    private fun setupButtons() {
        myView.findViewById<Button>(ViewIds.btn1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tutorial page for the brand and product, empty when none is known
                val url = when (brand) {
                    "Cubitag" -> {
                        // All three Cubitag products share a single page.
                        when (product) {
                            "G3",
                            "T4",
                            "G3S" -> {
                                "https://support.example/portal/kb/articles/how-to-connect-tag-to-my-phone"
                            }
                            else -> {
                                ""
                            }
                        }
                    }
                    "Tracmo" -> {
                        when (product) {
                            "G3" -> {
                                "https://tutorials.example/tutorial/tag"
                            }
                            "T4" -> {
                                "https://tutorials.example/tutorial/station"
                            }
                            "G3S" -> {
                                "https://tutorials.example/tutorial/leaf"
                            }
                            else -> {
                                ""
                            }
                        }
                    }
                    else -> {
                        ""
                    }
                }
                // context is the fragment's nullable host context, read at the moment of the
                // click.
                TracMoUtils.openUrl(context, url)
            }
        })

        // The btn2 and btnCancel listeners only dismiss the sheet.
        myView.findViewById<Button>(ViewIds.btn2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        myView.findViewById<Button>(ViewIds.btn3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The cast requires the host context to be an Activity; finishing it right after
                // opening the FAQ also takes this sheet away.
                TracMoUtils.openUrl(context, getString(R.string.faq))
                (context as Activity).finish()
            }
        })

        myView.findViewById<Button>(ViewIds.btnCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        myView = inflater.inflate(R.layout.fragment_help_bottom_sheet, container, false)
        setupButtons()
        return myView
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
