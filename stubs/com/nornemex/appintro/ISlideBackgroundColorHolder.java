// Stand-in written for this project: replaces ISlideBackgroundColorHolder of the unavailable com.nornemex appintro library.
package com.nornemex.appintro;

/** A slide that takes part in AppIntro's background colour transitions. */
public interface ISlideBackgroundColorHolder {

    int getDefaultBackgroundColor();

    void setBackgroundColor(int backgroundColor);
}
