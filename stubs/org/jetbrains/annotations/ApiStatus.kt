// Stand-in for the API status markers (org.jetbrains.annotations.ApiStatus): source-only annotations.
package org.jetbrains.annotations

object ApiStatus {
  @Retention(AnnotationRetention.SOURCE)
  annotation class Experimental

  @Retention(AnnotationRetention.SOURCE)
  annotation class Internal
}
