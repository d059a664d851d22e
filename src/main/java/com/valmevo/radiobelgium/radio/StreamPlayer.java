/*
 * Base for stream players: subclasses implement play and stop and report progress through setState
 * and setMetadata. Each setter stores its value, then notifies the one callback given at
 * construction. The state starts as STOPPED.
 */
package com.valmevo.radiobelgium.radio;

/**
 * Manages stream playback.
 */
public abstract class StreamPlayer
{
    enum State
    {
        PLAYING, STOPPED, FAILED
    }

    public interface Callback
    {
        void onStateChanged();
        void onMetadataChanged();
    }

    private State mState = StreamPlayer.State.STOPPED;
    private StreamPlayer.Callback mCallback;
    private String mMetadata;

    StreamPlayer(StreamPlayer.Callback callback)
    {
        mCallback = callback;
    }

    public State getState()
    {
        return mState;
    }

    void setState(State newState)
    {
        mState = newState;
        // The callback fires on every call, even when the state is unchanged.
        mCallback.onStateChanged();
    }

    public String getMetadata()
    {
        return mMetadata;
    }

    void setMetadata(String newMetadata)
    {
        mMetadata = newMetadata;
        mCallback.onMetadataChanged();
    }

    abstract void stop();
    abstract void play(PlayerItem item);
}
