package com.fk189.fkshow.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fk189.fkshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnimationUploadActivityTest {

    @Test
    public void pickedVideoIsHandedBackToTheCaller() {
        AnimationUploadActivity activity = Robolectric.buildActivity(AnimationUploadActivity.class).setup().get();
        // This view starts the pick for a result; the shadow records the intent, so no chooser
        // opens.
        activity.findViewById(R.id.animationuploadTextView3).performClick();

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());

        // Any content Uri will do: the shadow delivers it as the pick's answer, and the activity
        // must copy it unchanged into its own result.
        Uri video = Uri.parse("content://media/external/video/media/7");
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(video, shadow.getResultIntent().getData());
    }
}
