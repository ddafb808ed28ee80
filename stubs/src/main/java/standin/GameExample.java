// The example that plays the game's part (not the real game): starts the mod from its
// fabric.mod.json entrypoint, then reads one command a line on standard input and prints what
// the client sends and what its screen shows.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class GameExample {
    private GameExample() {
    }

    public static void main(String[] args) throws Exception {
        Host host = Host.started();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.strip().equals("quit")) {
            System.out.println("> " + line.strip());
            try {
                host.run(line).forEach(System.out::println);
            } catch (RuntimeException exception) {
                System.out.println("error: " + exception.getMessage());
            }
        }
        System.out.println("stand-in: bye");
    }
}
