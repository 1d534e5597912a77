// Stand-in for the IDE platform's component managers and services (com.intellij.openapi.components):
// a service is created on first request, once per manager, from a constructor taking the manager or none.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager {
  fun <T : Any> getService(serviceClass: Class<T>): T?
}

open class ComponentManagerImpl : ComponentManager, Disposable {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  /**
   * The platform gives null for a class not declared as a service; this stub builds any class,
   * from a static INSTANCE field, else a constructor taking this manager, else a no-argument one.
   */
  override fun <T : Any> getService(serviceClass: Class<T>): T? {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    synchronized(services) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      val instance = createService(serviceClass)
      services[serviceClass] = instance
      if (instance is Disposable) Disposer.register(this, instance)
      return instance
    }
  }

  private fun <T : Any> createService(serviceClass: Class<T>): T {
    serviceClass.declaredFields.firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) }
      ?.let { return serviceClass.cast(it.get(null)) }
    val constructors = serviceClass.declaredConstructors
    val own = constructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isInstance(this) }
    val constructor = own ?: constructors.firstOrNull { it.parameterCount == 0 }
                      ?: throw IllegalStateException("Cannot create service ${serviceClass.name}")
    constructor.isAccessible = true
    return serviceClass.cast(if (own != null) constructor.newInstance(this) else constructor.newInstance())
  }

  override fun dispose() {}
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("No service ${T::class.java.name}")

suspend inline fun <reified T : Any> ComponentManager.getServiceAsync(): T = service()

inline fun <reified T : Any> service(): T = com.intellij.openapi.application.ApplicationManager.getApplication().service()
