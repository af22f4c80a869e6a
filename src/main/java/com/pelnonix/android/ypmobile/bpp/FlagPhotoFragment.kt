package com.pelnonix.android.ypmobile.bpp

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.RadioButton
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pelnonix.android.util.ViewUtil
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.Business
import com.pelnonix.android.ypmobile.data.FlagPhoto
import com.pelnonix.android.ypmobile.data.Image
import com.pelnonix.android.ypmobile.databinding.FragmentFlagPhotoBinding
import com.pelnonix.android.ypmobile.fragments.YPBottomSheetFragment
import com.pelnonix.android.ypmobile.intent.BPPIntent
import com.pelnonix.android.ypmobile.intent.WebViewIntent

class FlagPhotoFragment : YPBottomSheetFragment() {

    /**
     * Stays null when the "business" argument is absent; the name, the address and the report URL
     * then lose that data.
     */
    private var mBusiness: Business? = null
    /**
     * Supplies both the image that is shown and the photo id placed in the report URL.
     */
    private var mBusinessPhoto: Image? = null

    /**
     * used to store UI input for the photo report
     */
    private var flagPhoto: FlagPhoto = FlagPhoto()

    /**
     * Assigned in setupDialog; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentFlagPhotoBinding

    /**
     * Span offsets are counted on the text built so far, so changing any appended phrase means
     * recounting the numbers below.
     */
    private fun customYPCopyrightTv() {
        // The first span covers characters 0 to 29, the whole opening sentence.
        val builder = SpannableStringBuilder("If you suspect a violation of")
        builder.setSpan(
            ForegroundColorSpan(Color.BLACK),
            0,
            builder.length,
            0
        )

        builder.append(" YP’s copyright policy")
        val tofClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClickTermsOfUse()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        // The appended phrase is 22 characters long, so this span runs from 29 to 51 and covers
        // exactly the policy link text.
        builder.setSpan(
            tofClickable,
            builder.length - 22,
            builder.length,
            0
        )

        builder.append(" or this content appears to be a copyright infringement, please file a report")
        // The builder is 51 characters long before this append, so starting at 52 skips the
        // leading space at index 51 and colors from "or" to the end.
        builder.setSpan(
            ForegroundColorSpan(Color.BLACK),
            52,
            builder.length,
            0
        )
        builder.append(" here.")
        val fileReportClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                onClickFileReportHere()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        // The appended " here." is 6 characters, so the file-report link spans those last 6,
        // including the leading space.
        builder.setSpan(
            fileReportClickable,
            builder.length - 6,
            builder.length,
            0
        )

        // Without LinkMovementMethod the TextView ignores taps, and neither ClickableSpan's
        // onClick would run.
        binding.ypCopyrightPolicy.movementMethod = LinkMovementMethod.getInstance()
        binding.ypCopyrightPolicy.setText(builder, TextView.BufferType.SPANNABLE)
    }

    private fun onClickFileReportHere() {
        val url = "${getString(R.string.copyright_photo_url)}${mBusiness?.impression?.ypId}/photos/${mBusinessPhoto?.id}/copyright"

        val webViewIntent = WebViewIntent(requireActivity())
        webViewIntent.setTitle("Report this Photo")
        webViewIntent.setUrl(url)
        webViewIntent.setUrlInternal(true)
        startActivity(webViewIntent)
    }

    private fun onClickTermsOfUse() {
        val url = getString(R.string.terms_condition_url)
        val webViewIntent = WebViewIntent(requireActivity())
        webViewIntent.setTitle("Terms of Service and Use")
        webViewIntent.setUrl(url)
        webViewIntent.setUrlInternal(true)
        startActivity(webViewIntent)
    }


    /**
     * The submit handler casts the activity to this interface, so a host that does not implement
     * it throws ClassCastException on submit.
     */
    interface ReportPhotoListener {
        fun onReportPhoto(flagPhoto: FlagPhoto, photo: Image?)
    }

    private fun setupReviewDetails() {
        binding.businessName.text = mBusiness?.name
        // Parts are joined with a bare comma and absent parts are skipped, e.g. "12 Main
        // St,Springfield,CA,90210".
        val addressStringBuilder = StringBuilder()
        if (mBusiness?.address != null) {
            addressStringBuilder.append(mBusiness?.address)
            addressStringBuilder.append(",")
        }
        if (mBusiness?.city != null) {
            addressStringBuilder.append(mBusiness?.city)
            addressStringBuilder.append(",")
        }
        if (mBusiness?.state != null) {
            addressStringBuilder.append(mBusiness?.state)
            addressStringBuilder.append(",")
        }
        if (mBusiness?.zip != null) {
            addressStringBuilder.append(mBusiness?.zip)
        }
        binding.businessAddress.text = addressStringBuilder.toString()
        // Stays disabled until a reason is chosen.
        binding.submitBtn.isEnabled = false
        binding.notes.imeOptions = EditorInfo.IME_ACTION_DONE
        binding.notes.setRawInputType(InputType.TYPE_CLASS_TEXT)
        binding.notes.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // do nothing
            }

            // Copies the notes on every edit, even while the field is hidden, so text typed under
            // "Other" stays in the report after another reason is picked.
            override fun afterTextChanged(s: Editable?) {
                flagPhoto.notes = s.toString()
            }
        })
        binding.rbInappropriate.tag = FlagPhoto.FlagReason.INAPPROPRIATE
        binding.rbNotRelated.tag = FlagPhoto.FlagReason.NOT_RELATED
        binding.rbLowQuality.tag = FlagPhoto.FlagReason.LOW_RESOLUTION
        binding.rbOther.tag = FlagPhoto.FlagReason.OTHER
        // Enabling submit first and then re-checking for "Other" means every reason but "Other"
        // submits at once, while "Other" also needs non-empty notes.
        binding.reason.setOnCheckedChangeListener { group, checkedId ->
            binding.submitBtn.isEnabled = true
            val selectedId = binding.reason.checkedRadioButtonId
            val selectedRadioButton = binding.reason.findViewById<RadioButton>(selectedId)

            if (selectedRadioButton == binding.rbOther) {
                binding.notes.visibility = View.VISIBLE
                binding.submitBtn.isEnabled = !TextUtils.isEmpty(binding.notes.text)
            } else {
                binding.notes.visibility = View.GONE
            }

            // Works only because every radio button in the group got a FlagReason tag above; an
            // untagged button would fail this cast.
            val reason: FlagPhoto.FlagReason =
                selectedRadioButton.getTag() as FlagPhoto.FlagReason
            flagPhoto.flagReason = reason
        }
        binding.moreInfo.setOnClickListener { v: View? ->
            showMIP()
        }

        // hand the report to the hosting activity
        binding.submitBtn.setOnClickListener { v: View? ->
            val activity = requireActivity()
            (activity as ReportPhotoListener).onReportPhoto(flagPhoto, mBusinessPhoto)
            // Closes the sheet right after the listener returns; the fragment waits for no result.
            dismiss()
        }

        // display the business image
        if (!TextUtils.isEmpty(mBusinessPhoto?.fullImagePath)) {
            // RoundedCorners takes a radius in pixels, so 1 gives barely rounded corners after the
            // center crop.
            val requestOptions =
                RequestOptions().transforms(CenterCrop(), RoundedCorners(1))
            Glide.with(this).load(
                mBusinessPhoto?.fullImagePath
            ).apply(requestOptions).into(binding.businessImage)
        }

        // enable the submit button when 'other' is checked and text is entered in notes field
        binding.notes.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // do nothing
            }

            override fun afterTextChanged(s: Editable?) {
                if (binding.rbOther.isChecked) {
                    binding.submitBtn.isEnabled = !TextUtils.isEmpty(binding.notes.text)
                }
            }
        })


        customYPCopyrightTv()
    }

    /**
     * Opens the business profile for mBusiness and closes the report sheet.
     */
    private fun showMIP() {

        val intent = BPPIntent(
            requireActivity(),
            BPPUtil.getBPPActivity()
        )
        intent.setBusiness(mBusiness)
        startActivity(intent)
        dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Height is set in the show listener because the sheet's views exist only after the dialog
        // is shown.
        dialog.setOnShowListener { dialogInterface: DialogInterface? ->
            val d = dialogInterface as BottomSheetDialog
            ViewUtil.setBottomSheetFullHeight(d)
        }
        // On API 33 and above this uses the typed getParcelable; older versions need the untyped
        // form.
        if (requireArguments().containsKey("business")) {
            mBusiness = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireArguments().getParcelable("business", Business::class.java)
            } else {
                requireArguments().getParcelable("business")
            }
        }
        if (requireArguments().containsKey("businessPhoto")) {
            mBusinessPhoto = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireArguments().getParcelable("businessPhoto", Image::class.java)
            } else {
                requireArguments().getParcelable("businessPhoto")
            }
        }
        return dialog
    }

    /**
     * Runs after onCreateDialog, so mBusiness and mBusinessPhoto are already read when
     * setupReviewDetails uses them.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        binding = FragmentFlagPhotoBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        setupReviewDetails()
        binding.cancelButton.setOnClickListener { dismiss() }
    }
}
