// The example plays the host program: it starts the stand-in IDE application, opens a controller
// client session bound to an in-process protocol, plays the client on that protocol and calls the
// plug-in's entry points, printing each job's input and result.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocol
import kotlin.system.exitProcess

/** The host's side of one connected client: the application, a project and the client's session. */
class ExampleHost(clientName: String = "client-1", isController: Boolean = true) {
  val application = ApplicationManager.getApplication()
  val lifetime = LifetimeDefinition()
  val protocol = Protocol(clientName)
  val project = Project("example")
  val session = ClientAppSession(ClientId(clientName), isController).also { it.protocol = protocol }
  val projectSession: ClientProjectSession = session.openProject(project)

  fun close() {
    lifetime.terminate()
    Disposer.dispose(session)
  }
}

fun section(title: String) = println("\n== $title ==")

fun main() {
  val jobs = listOf(::runActionsExample, ::runAccessExample, ::runOptionsExample, ::runUiExample, ::runLuxExample)
  for (job in jobs) {
    val host = ExampleHost()
    try {
      job(host)
    } finally {
      host.close()
    }
  }
  println("\nExample finished.")
  exitProcess(0)
}
