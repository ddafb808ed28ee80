// Stand-in for a key press (not the real game): GLFW key code, scancode and modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    /** Enter, keypad Enter and Space select. */
    public boolean isSelection() {
        return key == 257 || key == 335 || key == 32;
    }
}
