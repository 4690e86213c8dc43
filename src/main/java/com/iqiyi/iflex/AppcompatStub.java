package com.iqiyi.iflex;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.iqiyi.iflex.b.IflexHelper;

/**
 * 占位Activity，用来启动{@link android.support.v7.app.AppCompatActivity}
 * <p>
 * 该占位Activity继承的是{@link android.support.v7.app.AppCompatActivity}，
 * 获得焦点后转发Intent到目标Activity并结束自身
 * </p>
 */
public class AppcompatStub extends AppCompatActivity {

	/**
	 * Guards forwardIntent so the intent is started and finish() called at most once per instance,
	 * since focus can change several times before the activity is gone.
	 */
	private boolean launched;

	private String targetClassName;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launched = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d("iFlex.AppcompatStub", "onWindowFocusChanged");
		forwardIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// targetClassName is only set once forwardIntent has run, so this check sees whatever the
		// intent yielded there.
		if (!IflexHelper.isAppCompatActivity(targetClassName)) {
			throw new IllegalStateException("Non-AppCompat Activity {" + targetClassName +
					"} Cannot call " + AppcompatStub.class.getCanonicalName());
		}
	}

	private void forwardIntent() {
		if (!launched) {
			IflexHelper.setAppcompatStubLaunching(true);

			Intent intent = getIntent();

			targetClassName = IflexHelper.getTargetClassName(intent);

            if (!TextUtils.isEmpty(targetClassName)) {
                // The package part is left empty and only the class name is set on the component.
                ComponentName componentName = new ComponentName("", targetClassName);
                intent.setComponent(componentName);
                intent.putExtra("iflex_intent_key_from_appcompat_stub", true);

                // start the target activity
                startActivity(intent);
            }

			launched = true;

			finish();
		}
	}
}
