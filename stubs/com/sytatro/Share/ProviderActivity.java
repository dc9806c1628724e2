// Stand-in for posting to a social network (an outside service): takes the shared entity and
// finishes, sending nothing.
package com.sytatro.Share;

import android.app.Activity;
import android.os.Bundle;

public class ProviderActivity extends Activity {
    protected EntityInfo entityInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entityInfo = (EntityInfo) getIntent().getSerializableExtra("fieldEntityInfo");
        finish();
    }
}
