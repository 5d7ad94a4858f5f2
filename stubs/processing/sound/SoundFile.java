// Stand-in for Processing's Sound library, which no registry we reach serves: only the members
// that AbilityTimer calls. Decoding and output are handed to jlayer.
package processing.sound;

import java.io.ByteArrayInputStream;

import javazoom.jl.player.Player;
import processing.core.PApplet;

public class SoundFile {

  String path;
  byte[] data;

  // Reads the file through the sketch, from its data folder or the classpath.
  public SoundFile(PApplet parent, String _path) {
    path = _path;
    data = parent.loadBytes(path);
  }

  // Plays the file on a thread of its own so draw() goes on.
  public void play() {
    new Thread(() -> {
      try {
        new Player(new ByteArrayInputStream(data)).play();
      } catch (Exception e) {
        System.err.println("SoundFile: cannot play " + path + ": " + e.getMessage());
      }
    }).start();
  }
}
