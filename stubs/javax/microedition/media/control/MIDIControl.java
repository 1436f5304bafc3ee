// Stand-in for MMAPI's MIDIControl so the game builds and runs; nothing implements it, so
// Player.getControl("MIDIControl") gives null here.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
   void shortMidiEvent(int type, int data1, int data2);
}
