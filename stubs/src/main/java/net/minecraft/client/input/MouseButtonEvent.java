// Stand-in for a mouse button press (not the real game): GUI-scaled position and button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
