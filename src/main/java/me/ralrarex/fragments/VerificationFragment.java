/*
 * Collects a four-digit code from four single-character boxes and keeps
 * RegisterWizard.userRegisterCode equal to their concatenation after every edit. Each box's
 * TextWatcher moves focus forward once the box holds text and then rebuilds the code, so typing
 * flows from the first box to the last. Backspace on an empty box moves focus to the previous box
 * and clears it. The has* flags are set in beforeTextChanged and read in the key listeners, and
 * they decide whether that step back happens.
 */
package me.ralrarex.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import me.ralrarex.onlinedelivery.R;
import me.ralrarex.onlinedelivery.RegisterWizard;

public class VerificationFragment extends Fragment {

    /**
     * The boxes in order one to four; setCode reads them in this order, so the first box supplies
     * the first character of the code.
     */
    private EditText digitOne, digitTow, digitTree, digitFour;

    /**
     * Each flag tells whether the second, third or fourth box held text when its latest edit
     * began. A key listener steps back only while its flag is false; otherwise it clears the flag,
     * so a later DEL on the still-empty box does step back. The first box has no flag and no key
     * listener because there is no box before it.
     */
    private boolean hasTow;
    private boolean hasTree;
    private boolean hasFour;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_verification_step, container, false);

        initUI(view);

        return view;
    }

    /**
     * Rebuilds the shared code from all four boxes each time any box changes; an empty box adds
     * nothing, so boxes holding "1", "", "3", "4" give "134" rather than a four-character code.
     */
    private void setCode() {
        RegisterWizard.userRegisterCode = digitOne.getText().toString() + digitTow.getText().toString() + digitTree.getText().toString() + digitFour.getText().toString();
    }

    private void initUI(View v) {

        TextView verificationTextview = v.findViewById(R.id.VerificationTextview);
        TextView descriptionTextview = v.findViewById(R.id.DescriptionTextview);
        TextView txtIcon = v.findViewById(R.id.txtIcon);
        digitOne = v.findViewById(R.id.digitOne);
        digitTow = v.findViewById(R.id.digitTow);
        digitTree = v.findViewById(R.id.digitTree);
        digitFour = v.findViewById(R.id.digitFour);

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "IRANSansMobile.ttf");
        Typeface tfLT = Typeface.createFromAsset(getActivity().getAssets(), "IRANSansMobile_Light.ttf");
        Typeface iconTF = Typeface.createFromAsset(getActivity().getAssets(), "narenjapp.ttf");
        verificationTextview.setTypeface(tfLT);
        descriptionTextview.setTypeface(tfLT);
        digitOne.setTypeface(tf);
        digitTow.setTypeface(tf);
        digitTree.setTypeface(tf);
        digitFour.setTypeface(tf);
        txtIcon.setTypeface(iconTF);

        digitOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Focus advances only when the box has a character, so clearing it (including the
                // setText(null) issued by the next box's key listener) leaves focus where it is,
                // while the code is still rebuilt.
                if (digitOne.getText().toString().length() > 0) {
                    digitTow.requestFocus();
                }
                setCode();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        digitTow.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Captured before the change is applied, so the flag reflects the text the box had
                // when this edit started, not the result of it.
                hasTow = digitTow.getText().length() > 0;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (digitTow.getText().toString().length() > 0) {
                    digitTree.requestFocus();
                }
                setCode();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        digitTree.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hasTree = digitTree.getText().toString().length() > 0;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (digitTree.getText().toString().length() > 0) {
                    digitFour.requestFocus();
                }
                setCode();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        digitFour.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                hasFour = digitFour.getText().length() > 0;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The last box has no box to move to, so it only rebuilds the code.
                setCode();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        digitTow.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only an empty box can step back. Example: box two is empty and hasTow is false,
                // so DEL moves focus to box one and empties it, and box one's watcher then
                // rebuilds the code without it; any other key, or DEL while hasTow is still true,
                // only resets hasTow.
                if (digitTow.getText().toString().length() == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && !hasTow) {
                        digitOne.requestFocus();
                        digitOne.setText(null);
                    } else {
                        hasTow = false;
                    }
                }
                // Returning false leaves the key unconsumed, so the EditText still handles it in
                // its normal way.
                return false;
            }
        });

        // Same step-back rule as for the second box, using hasTree and stepping back to the second
        // box.
        digitTree.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (digitTree.getText().toString().length() == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && !hasTree) {
                        digitTow.requestFocus();
                        digitTow.setText(null);
                    } else {
                        hasTree = false;
                    }
                }
                return false;
            }
        });

        // Same step-back rule, using hasFour and stepping back to the third box.
        digitFour.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (digitFour.getText().toString().length() == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && !hasFour) {
                        digitTree.requestFocus();
                        digitTree.setText(null);
                    } else {
                        hasFour = false;
                    }
                }
                return false;
            }
        });
    }
}
