/*
 * Reuses the link list for common questions. It caches the list as question.json and syncs
 * /comp/question.json, and its bundled fallback is the same raw resource as the instructions list.
 */
package com.core.activity.other;

import com.at.lock.R;

public class QuestionListActivity  extends BaseUrlSockListViewActivity {
    @Override
    public String getLocalFileName() {
        return "question.json";
    }

    @Override
    public String getRemotePath() {
        return "/comp/question.json";
    }

    @Override
    public int getRawResId() {
        return R.raw.instruction;
    }

    @Override
    public String getTitleText() {
        return "常见问题";
    }
}
