/*
 * Robolectric shadows for the system's side of playback capture, which AudioRecordingTest installs
 * through @Config. Projections hands out a MediaProjection for any result code and data, and
 * AudioPolicies accepts every audio policy registration.
 */
package com.pelnoro.snack;

import android.content.Intent;
import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import java.lang.reflect.Proxy;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** The system's part in capturing playback, which Robolectric does not play. */
public class CaptureHost {
  /** The projection service grants one for every accepted consent result. */
  @Implements(MediaProjectionManager.class)
  public static class Projections {
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
      // The binder is a dynamic proxy that answers true for boolean methods, 0 for int methods and
      // null otherwise, so MediaProjection's calls into it return without a real service.
      IMediaProjection granted = (IMediaProjection) Proxy.newProxyInstance(
          IMediaProjection.class.getClassLoader(),
          new Class<?>[] {IMediaProjection.class},
          (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
              : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
      return new MediaProjection(RuntimeEnvironment.getApplication(), granted);
    }
  }

  /** The audio service registers the playback capture policy. */
  @Implements(AudioManager.class)
  public static class AudioPolicies extends ShadowAudioManager {
    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
      // Giving the policy a registration name and returning SUCCESS lets it count as registered.
      policy.setRegistration("playback-capture");
      return AudioManager.SUCCESS;
    }
  }
}
