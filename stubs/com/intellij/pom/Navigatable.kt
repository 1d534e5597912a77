// Stand-in for the IDE platform's navigation target (com.intellij.pom).
package com.intellij.pom

interface Navigatable
