/*
 * Receives a keyboard height in pixels and the orientation constant the provider passes.
 */
package app.chat;

public interface KeyboardHeightListener {
    void onKeyboardHeightChanged(int height, int inRotation);
}
