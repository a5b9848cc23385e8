package javay.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the phone vendor's MIDlet base class, which no registry serves: a plain MIDlet.
 */
public abstract class MIDhack extends MIDlet
{
}
