/*
 * One input step of the registration wizard, shown as either a cellphone field or a name field
 * depending on the "step" argument (MOB_TYPE or NAME_TYPE). Every edit is copied into the static
 * RegisterWizard.userMobile or RegisterWizard.userName, so the wizard reads the values from there
 * rather than from this fragment. Validation is requested from outside by a local broadcast on
 * VALIDATION_MOBILE_KEY or VALIDATION_NAME_KEY. The receiver, created in onCreateView, is
 * registered for this step's action in onStart and removed in onStop, and it shows any error on
 * the field. The typed value and the step survive recreation through the saved instance state.
 */
package me.ralrarex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import me.ralrarex.onlinedelivery.R;
import me.ralrarex.onlinedelivery.RegisterWizard;

public class NormalStep extends Fragment {

    public static final String VALIDATION_MOBILE_KEY = "me.ralrarex.onlinedelivery.fragments.NormalStep.VALIDATION_MOBILE";
    public static final String VALIDATION_NAME_KEY = "me.ralrarex.onlinedelivery.fragments.NormalStep.VALIDATION_NAME";
    public static final int MOB_TYPE = 1;
    public static final int NAME_TYPE = 2;


    private TextView txtIcon, txtInput;
    private EditText edInput;
    private int step;
    /**
     * Built in onCreateView, before onStart registers it, and reused for each register and
     * unregister pair.
     */
    BroadcastReceiver validationBroadcastReceiver;


    private void setValidationBroadcastReceiver() {
        if (validationBroadcastReceiver != null) {
            // A step other than MOB_TYPE or NAME_TYPE registers nothing, so such a fragment
            // receives no validation requests.
            switch (step) {
                case MOB_TYPE:
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(validationBroadcastReceiver, new IntentFilter(VALIDATION_MOBILE_KEY));
                    break;
                case NAME_TYPE:
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(validationBroadcastReceiver, new IntentFilter(VALIDATION_NAME_KEY));
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setValidationBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (validationBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(validationBroadcastReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before the view exists, since there is no field to read.
        if (edInput != null) {
            outState.putString("value", edInput.getText().toString());
            outState.putInt("step", step);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so the TextWatcher is attached and setText copies the restored
        // value into RegisterWizard again. initForm then reapplies the step's settings and clears
        // the error.
        if (savedInstanceState != null) {
            edInput.setText(savedInstanceState.getString("value"));
            step = savedInstanceState.getInt("step");
            initForm();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.register_normal_step, container, false);
        // Read before initUI and initForm, because initForm configures the field from it. The
        // TextWatcher and setValidationBroadcastReceiver also switch on it.
        step = getArguments().getInt("step");
        initUI(view);
        setFonts();
        initForm();

        validationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's own "step" extra picks the check, not this fragment's step: 1
                // runs the cellphone rules and 0 runs the name rules.
                setError(intent.getExtras().getInt("step"));
            }
        };


        edInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs after every change, including the setText in onActivityCreated, so the
                // wizard's static field follows the field's text.
                switch (step) {
                    case MOB_TYPE:
                        RegisterWizard.userMobile = edInput.getText().toString();
                        break;
                    case NAME_TYPE:
                        RegisterWizard.userName = edInput.getText().toString();
                        break;
                }
            }
        });

        return view;
    }


    /**
     * Sets a styled error on the field for the first rule the current text breaks.
     */
    private void setError(int step) {
        switch (step) {
            case MOB_TYPE:
                if (edInput.getText().toString().length() <= 0) {
                    edInput.setError(getErrorMessage(getString(R.string.inputErrorCellphone)));
                } else {
                    // A cellphone must be at least 11 characters, be accepted by
                    // PhoneNumberUtils.isGlobalPhoneNumber and start with "09". "09123456789"
                    // passes, while "0912345678" (10 characters) and "19123456789" both get the
                    // incorrect-cellphone error.
                    if (edInput.getText().toString().length() < 11 || !PhoneNumberUtils.isGlobalPhoneNumber(edInput.getText().toString()))
                        edInput.setError(getErrorMessage(getString(R.string.inputErrorIncorrectCellphone)));
                    else {
                        if (!edInput.getText().toString().startsWith("09")) {
                            edInput.setError(getErrorMessage(getString(R.string.inputErrorIncorrectCellphone)));
                        }
                    }
                }
                break;
            case 0:
                // name validation is requested with step 0
                if (edInput.getText().toString().length() <= 0) {
                    edInput.setError(getErrorMessage(getString(R.string.inputErrorName)));
                } else {
                    // A name of one or two characters, such as "Al", gets the complete-your-name
                    // error; three or more characters pass.
                    if (edInput.getText().toString().length() < 3) {
                        edInput.setError(getErrorMessage(getString(R.string.PleaseCompeleteYourName)));
                    }

                }
                break;
        }
    }

    private SpannableStringBuilder getErrorMessage(String text) {
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "IRANSansMobile.ttf");
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // The span covers the whole message, so every character is drawn with the given typeface.
        ssb.setSpan(new CustomTypefaceSpan("", typeface), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ssb;
    }

    /**
     * Draws text with a given Typeface object. The family string passed to the super constructor
     * is not what these two overrides apply.
     */
    private class CustomTypefaceSpan extends TypefaceSpan {

        private final Typeface newType;

        CustomTypefaceSpan(String family, Typeface type) {
            super(family);
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, newType);
        }

        private void applyCustomTypeFace(Paint paint, Typeface tf) {
            int oldStyle;
            Typeface old = paint.getTypeface();
            if (old == null) {
                oldStyle = Typeface.NORMAL;
            } else {
                oldStyle = old.getStyle();
            }

            // Styles the old paint had but the new typeface lacks are faked. An old bold-italic
            // paint with a normal typeface gives fake = BOLD|ITALIC, so the text is made bold and
            // skewed by -0.25. An old bold paint with a bold typeface gives 0, and nothing is
            // faked.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }

    private void initForm() {
        // Sets the label, icon, hint, input type and length cap for this step and clears any
        // error. Any other step value leaves the layout's defaults.
        switch (step) {
            case MOB_TYPE:
                txtInput.setText(getActivity().getString(R.string.Cellphone));
                txtIcon.setText(getActivity().getString(R.string.CellphoneIcon));
                edInput.setHint(getActivity().getString(R.string.Cellphone));
                edInput.setInputType(InputType.TYPE_CLASS_PHONE);
                edInput.setSingleLine(true);
                edInput.setError(null);
                // Caps the cellphone at 11 characters, which is the shortest length setError
                // accepts, so a full-length number passes. setFilters replaces any filters set
                // before.
                edInput.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(11)
                });
                break;
            case NAME_TYPE:
                txtInput.setText(getActivity().getString(R.string.NameAndFamily));
                txtIcon.setText(getActivity().getString(R.string.NameIcon));
                edInput.setHint(getActivity().getString(R.string.NameAndFamily));
                edInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                edInput.setSingleLine(true);
                edInput.setError(null);
                edInput.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(100)
                });
                break;
        }
    }

    private void initUI(View view) {
        txtIcon = view.findViewById(R.id.txtIcon);
        txtInput = view.findViewById(R.id.txtInput);
        edInput = view.findViewById(R.id.edInput);
    }

    private void setFonts() {
        Typeface mainTypeface = Typeface.createFromAsset(getActivity().getAssets(), "IRANSansMobile.ttf");
        // txtIcon gets its own typeface, separate from the two used for text, for the icon strings
        // that initForm puts in it.
        Typeface faTypeface = Typeface.createFromAsset(getActivity().getAssets(), "narenjapp.ttf");
        Typeface lightTypeface = Typeface.createFromAsset(getActivity().getAssets(), "IRANSansMobile_Light.ttf");
        txtIcon.setTypeface(faTypeface);
        txtInput.setTypeface(lightTypeface);
        edInput.setTypeface(mainTypeface);
    }


}
