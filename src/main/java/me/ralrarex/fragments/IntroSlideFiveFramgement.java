/*
 * Final intro slide offering login and registration: one button opens the Login activity and the
 * other opens RegisterWizard. The slide reports and accepts its background color through the intro
 * library's ISlideBackgroundColorHolder interface. onCreateView inflates the layout, then initUI
 * looks up and wires the buttons before setFonts styles them, so that order must be kept.
 */
package me.ralrarex.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;

import me.ralrarex.onlinedelivery.Login;
import me.ralrarex.onlinedelivery.R;
import me.ralrarex.onlinedelivery.RegisterWizard;

public class IntroSlideFiveFramgement extends Fragment implements ISlideBackgroundColorHolder {

    private View rootView;

    private Button btnLogin, btnRegister;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.intro_slide_five, container, false);
        initUI();
        setFonts();

        return rootView;
    }

    private void initUI() {
        btnLogin = rootView.findViewById(R.id.btnLogin);
        btnRegister = rootView.findViewById(R.id.btnRegister);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), Login.class);
                getActivity().startActivity(intent);
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RegisterWizard.class);
                getActivity().startActivity(intent);
            }
        });
    }

    private void setFonts() {
        // Both buttons share the regular weight of the font loaded from the app's assets.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "IRANSansMobile.ttf");
        btnRegister.setTypeface(typeface);
        btnLogin.setTypeface(typeface);
    }

    @Override
    public int getDefaultBackgroundColor() {
        // Color the intro library uses for this slide. It is resolved through getContext, so the
        // fragment must be attached when this is called.
        return ContextCompat.getColor(getContext(), R.color.slideFiveColor);
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // The color can arrive before onCreateView has inflated the root; in that case the call is
        // ignored.
        if (rootView != null) {
            rootView.setBackgroundColor(backgroundColor);
        }
    }
}
