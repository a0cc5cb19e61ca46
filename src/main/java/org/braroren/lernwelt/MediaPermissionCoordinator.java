/*
 * Gates a WebKit media-capture request through an Environment policy check, then Android runtime
 * permissions if any are missing, then a second policy check before granting it. Only one request
 * is handled at a time. pending holds it until it is granted or denied, and androidPending holds
 * it while the system dialog is open. Each asynchronous step re-checks that the same request and
 * epoch are still current, so a stale answer denies instead of granting.
 */
package org.braroren.lernwelt;

import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class MediaPermissionCoordinator {

  /**
   * The code is static, so it rises across all instances starting at 4711. Once it passes
   * Short.MAX_VALUE (32767), every later Android permission request is denied.
   */
  private static final AtomicInteger NEXT_CODE = new AtomicInteger(4711);

  private final Environment environment;

  private Pending pending;

  private Pending androidPending;

  private boolean closed;

  MediaPermissionCoordinator(Environment environment) {

    this.environment = environment;
  }

  /**
   * A second request arriving while one is in progress is denied, not queued.
   */
  void begin(PermissionRequest request) {

    if (closed || pending != null || androidPending != null
        || !environment.canRequest(request)) {
      deny(request);

      return;
    }

    var resources = request.getResources();

    if (!supported(resources)) {
      deny(request);

      return;
    }

    pending = new Pending(request, environment.epoch(), resources);
    check(pending, false);
  }

  /**
   * A request is current only while it is the pending one, its captured epoch equals the
   * environment's present epoch, and the environment still allows it.
   */
  boolean isCurrent(PermissionRequest request, long epoch) {

    return !closed && pending != null && pending.request == request
        && pending.epoch == epoch && epoch == environment.epoch()
        && environment.canRequest(request);
  }

  private boolean current(Pending value) {

    return pending == value && isCurrent(value.request, value.epoch);
  }

  /**
   * On the pass after the system dialog (afterAndroid), permitted denies rather than asking again.
   * completed makes the Decision one-shot, so a repeated or conflicting allow or deny is ignored.
   */
  private void check(Pending value, boolean afterAndroid) {

    if (!current(value)) {
      finishDenied(value);

      return;
    }

    try {
      environment.checkPolicy(value.request, value.epoch, value.resources.clone(),
          new Decision() {

        private boolean completed;

        @Override
        public void allow() {

          if (completed) {
            return;
          }

          completed = true;

          if (!current(value)) {
            finishDenied(value);
          } else {
            permitted(value, afterAndroid);
          }
        }

        @Override
        public void deny() {

          if (completed) {
            return;
          }

          completed = true;
          finishDenied(value);
        }
      });
    } catch (Exception exception) {
      finishDenied(value);
    }
  }

  /**
   * pending is cleared before grant, so a later cancel cannot deny an already granted request. If
   * permissions are missing, the request is parked in androidPending with its code and missing
   * list.
   */
  private void permitted(Pending value, boolean afterAndroid) {

    List<String> missing = new ArrayList<>();

    for (var resource : value.resources) {
      var permission = permission(resource);

      if (!environment.hasPermission(permission)) {
        missing.add(permission);
      }
    }

    if (missing.isEmpty()) {
      pending = null;

      try {
        value.request.grant(value.resources.clone());
      } catch (Exception exception) {
        deny(value.request);
      }

      return;
    }

    if (afterAndroid) {
      finishDenied(value);

      return;
    }

    var code = NEXT_CODE.getAndIncrement();

    if (code > Short.MAX_VALUE) {
      finishDenied(value);

      return;
    }

    value.code = code;
    value.missing = missing.toArray(new String[0]);
    this.androidPending = value;

    try {
      environment.requestPermissions(value.missing.clone(), code);
    } catch (Exception exception) {
      this.androidPending = null;
      finishDenied(value);
    }
  }

  /**
   * Returns false for codes it did not issue. A result passes only if it lists exactly the
   * requested permissions in the same order, all granted. Every resource is then rechecked with
   * hasPermission before the second policy pass.
   */
  boolean onAndroidResult(int requestCode, String[] permissions,
      int[] grantResults) {

    if (androidPending == null || androidPending.code != requestCode) {
      return false;
    }

    var result = androidPending;
    androidPending = null;

    if (!current(result)) {
      finishDenied(result);

      return true;
    }

    if (permissions == null || grantResults == null
        || permissions.length != result.missing.length
        || grantResults.length != permissions.length) {
      finishDenied(result);

      return true;
    }

    for (var index = 0; index < permissions.length; index++) {
      if (!result.missing[index].equals(permissions[index])
          || grantResults[index] != PackageManager.PERMISSION_GRANTED) {
        finishDenied(result);

        return true;
      }
    }

    for (var resource : result.resources) {
      if (!environment.hasPermission(permission(resource))) {
        finishDenied(result);

        return true;
      }
    }

    check(result, true);

    return true;
  }

  void cancel(PermissionRequest request) {

    if (pending != null && pending.request == request) {
      cancel();
    }
  }

  void cancel() {

    if (pending != null) {
      finishDenied(pending);
    }
  }

  /**
   * After close, begin denies everything, and clearing androidPending makes a late Android result
   * return false.
   */
  void close() {

    closed = true;
    cancel();
    androidPending = null;
  }

  /**
   * Only the request still held in pending is denied, so a stale Pending never denies a newer
   * request or denies twice.
   */
  private void finishDenied(Pending value) {

    if (pending != value) {
      return;
    }

    pending = null;
    deny(value.request);
  }

  private static void deny(PermissionRequest request) {

    try {
      request.deny();
    } catch (Exception exception) {
      // The request belongs to WebKit; no application action can help here.
    }
  }

  private static boolean supported(String[] resources) {

    if (resources == null || resources.length == 0 || resources.length > 2) {
      return false;
    }

    var audio = false;
    var video = false;

    for (var resource : resources) {
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
        if (audio) {
          return false;
        }

        audio = true;
      } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
        if (video) {
          return false;
        }

        video = true;
      } else {
        return false;
      }
    }

    return true;
  }

  private static String permission(String resource) {

    return PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
        ? android.Manifest.permission.CAMERA
        : android.Manifest.permission.RECORD_AUDIO;
  }

  interface Environment {

    boolean canRequest(PermissionRequest request);

    long epoch();

    boolean hasPermission(String permission);

    void checkPolicy(PermissionRequest request, long epoch, String[] resources,
        Decision decision);

    void requestPermissions(String[] permissions, int code);
  }

  interface Decision {

    void allow();

    void deny();
  }

  private static final class Pending {

    final PermissionRequest request;

    final long epoch;

    final String[] resources;

    int code;

    String[] missing;

    Pending(PermissionRequest request, long epoch, String[] resources) {

      this.request = request;
      this.epoch = epoch;
      this.resources = resources.clone();
    }
  }
}
