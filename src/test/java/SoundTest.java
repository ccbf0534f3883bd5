import static org.junit.Assert.*;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Effects start a player from s.dat only while sound is on; vibration only while on. */
public class SoundTest extends GameTestBase {
    @Test
    public void effectsObeySoundAndVibrationSettings() throws Exception {
        // Boot stops at the sound prompt (state 1006).
        untilState(1006, 80);
        tap(-5); // "sound on": the answer plays track 6 (headless the MIDI line fails; the player is built)
        assertTrue(Game.soundOn);
        assertEquals(6, Game.currentTrack);
        // lastSoundTime changes only when a sound starts, so an unchanged value shows nothing
        // played.
        long started = Game.lastSoundTime;
        assertTrue(started > 0);
        Game.gameState = 21;
        Game.stageCursor = 0;
        Game.soundOn = false;
        tap(-4); // the stage cursor moves in silence
        assertEquals(1, Game.stageCursor);
        assertEquals(started, Game.lastSoundTime);
        Game.soundOn = true;
        tap(-4);
        assertEquals(2, Game.currentTrack);
        assertTrue(Game.lastSoundTime > started);
        // What a player gets: each track's slice of s.dat is a whole MIDI file (track 4 a WAV).
        for (int i = 0; i + 1 < Game.TRACK_OFFSETS.length; i++) {
            int length = Game.TRACK_OFFSETS[i + 1] - Game.TRACK_OFFSETS[i];
            if (length > 0) {
                ByteArrayInputStream slice = new ByteArrayInputStream(Game.soundData, Game.TRACK_OFFSETS[i], length);
                // Both parsers throw on a slice they cannot read, so reaching the assertion proves
                // each slice parses.
                assertNotNull(i == 4 ? (Object) AudioSystem.getAudioInputStream(slice) : MidiSystem.getSequence(slice));
            }
        }

        // Indices from 20 up vibrate through the display; the device records the calls.
        final Device device = DeviceFactory.getDevice();
        final int[] vibrations = new int[1];
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        // The static device field is swapped for a counting proxy; every call still reaches the
        // real device.
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations[0]++;
                        }
                        return method.invoke(device, args);
                    }
                }));
        try {
            Game.vibrationOn = false;
            Game.playEffect(20, 1);
            assertEquals(0, vibrations[0]);
            Game.vibrationOn = true;
            Game.playEffect(20, 1);
            assertEquals(1, vibrations[0]);
        } finally {
            // Restored even when an assertion fails.
            field.set(null, device);
        }
    }
}
