import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun rootcert() {
        val c = RuntimeEnvironment.getApplication()
        val id = c.resources.getIdentifier("rootcert", "raw", c.packageName)
        println("ID=$id pkg=${c.packageName}")
        check(id != 0)
    }
}
