/**
 * Plays the server's music (player slot 0, looped) and effects (slot 1, once) through
 * RecordStoreRegistry, as RenderConfig allows them.
 */
public final class SoundManager {
    public static SoundManager instance;

    public final void play(int slot, int token, String contentType, byte[] data) {
        // Slot 0 is gated by musicEnabled and every other slot by effectsEnabled; a disabled sound
        // is neither opened nor played.
        if (slot == 0 ? !RenderConfig.musicEnabled : !RenderConfig.effectsEnabled) {
            return;
        }
        RecordStoreRegistry.open(slot, token, data, contentType);
        // Music repeats without end (-1) and an effect plays once, so the slot alone picks the
        // loop count.
        RecordStoreRegistry.play(slot, slot == 0 ? -1 : 1);
    }

    // Volume 0 pauses the music; any other volume plays it again.
    public final void setVolume(int volume) {
        if (volume == 0) {
            RecordStoreRegistry.pause(0);
        } else if (RenderConfig.musicEnabled) {
            RecordStoreRegistry.play(0, -1);
        }
    }

    /**
     * Closes every player in RecordStoreRegistry and drops the instance, so the next play needs a
     * new SoundManager.
     */
    public final void shutdown() {
        RecordStoreRegistry.closeAll();
        instance = null;
    }
}
