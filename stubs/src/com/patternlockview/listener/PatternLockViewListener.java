/* Stand-in for the pattern lock view library's listener (see PatternLockView). */
package com.patternlockview.listener;

import com.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {
    void onStarted();

    void onProgress(List<PatternLockView.Dot> progressPattern);

    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}
