/*
 * Cast controller that does nothing: every method is empty and every query returns false, so
 * callers behave as if no cast device exists.
 */
package com.welvinia.channelapp;

class DummyCastController implements ICastController {
    public DummyCastController() {
    }

    @Override
    public void permitCasting(boolean permission) {
    }

    @Override
    public boolean canCast() {
        return false;
    }

    @Override
    public boolean wantsToBeCasting() {
        return false;
    }

    @Override
    public boolean isCasting() {
        return false;
    }

    @Override
    public void setUpCasting(VideoPlayerActivity activity) {
    }

    @Override
    public void onPlayerCreated() {
    }

    @Override
    public void detach() {
    }

    @Override
    public void release() {
    }
}
