// Stand-in written for this project: replaces ISlideBackgroundColorHolder of the AppIntro library (see AppIntro).
package com.github.paolorotolo.appintro;

/** A slide that takes part in AppIntro's background colour transitions. */
public interface ISlideBackgroundColorHolder {

    int getDefaultBackgroundColor();

    void setBackgroundColor(int backgroundColor);
}
