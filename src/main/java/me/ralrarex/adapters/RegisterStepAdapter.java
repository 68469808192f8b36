/*
 * Builds each page of the register wizard on demand for a FragmentPagerAdapter; the NormalStep
 * pages learn which kind of step they are only from the "step" int in their argument Bundle.
 */
package me.ralrarex.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import me.ralrarex.fragments.NormalStep;
import me.ralrarex.fragments.VerificationFragment;

/**
 * The register wizard's three pages: 0 the verification code, 1 the mobile number, 2 the name.
 */
public class RegisterStepAdapter extends FragmentPagerAdapter {

    public RegisterStepAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0)
            return new VerificationFragment();
        NormalStep step = new NormalStep();
        Bundle args = new Bundle();
        // Every position other than 1 gets NAME_TYPE, so page 2 is the only name page only as long
        // as getCount stays 3.
        args.putInt("step", position == 1 ? NormalStep.MOB_TYPE : NormalStep.NAME_TYPE);
        step.setArguments(args);
        return step;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
