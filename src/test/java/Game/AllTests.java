package Game;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

// One emulator serves every test: the start first (it sees the intro), the exit last.
@RunWith(Suite.class)
@SuiteClasses({StartTest.class, SpriteTest.class, ResourcesTest.class, GameplayTest.class, MenuTest.class, ExitTest.class})
public class AllTests {
}
