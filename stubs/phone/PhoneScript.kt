/*
 * The start command's entry point: runs MainActivity on the phone stand-in under Robolectric
 * and plays the script file named by -Dscript, one command a line. It is not one of the tests.
 */
package phone

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneSmsManager::class, RingtoneStandIn::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneScript {
    @Test
    fun run() = Phone.runScript(File(System.getProperty("script")))
}
