// Stand-in for Processing's Sound library, which no registry we reach serves: only the members
// that AbilityTimer calls. Decoding and output are handed to jlayer.
package processing.sound;

import java.io.InputStream;

import javazoom.jl.player.Player;
import processing.core.PApplet;

public class SoundFile {

  PApplet parent;
  String path;

  public SoundFile(PApplet _parent, String _path) {
    parent = _parent;
    path = _path;
  }

  // Plays the file on a thread of its own so draw() goes on.
  public void play() {
    new Thread(() -> {
      try (InputStream input = parent.createInput(path)) {
        new Player(input).play();
      } catch (Exception e) {
        System.err.println("SoundFile: cannot play " + path + ": " + e.getMessage());
      }
    }).start();
  }
}
