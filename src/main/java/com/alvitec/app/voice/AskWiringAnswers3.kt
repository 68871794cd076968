/*
 * Suspending producer of two answers chosen by classId. For classId 0, the key in input finds a
 * custom page and builds a SourceText from its first link URL, its title, and its overview plus
 * the plain text of the stored file. A missing page gives null. For other ids, package names come
 * from installed apps, the STANDARD entries and the keys of the choices state. They are
 * deduplicated, resolved to LinkApp values, sorted, and paired with icon bitmaps or null. Each
 * invoke goes through create, so every call runs on a fresh instance.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package com.alvitec.app.voice

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.alvitec.app.Wiring
import com.alvitec.app.browser.PhoneApps
import com.alvitec.app.custom.WrittenWiring
import com.alvitec.core.browser.LinkApp
import com.alvitec.core.custom.CustomPage
import com.alvitec.core.custom.CustomPages
import com.alvitec.core.custom.SourceText
import com.alvitec.core.custom.plainText
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.jvm.functions.Function2

class AskWiringAnswers3(
  @JvmField val wiring: Wiring,
  completion: Continuation<Any?>?,
  private val classId: Int) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?>  {
  @JvmField
  var input: Any? = null

  final override operator fun invoke(p1: Any?, p2: Any?): Any? =
      when (classId) {
    // Neither branch suspends, so invokeSuspend hands back the finished value directly.
    0 -> (create(p1 as String, p2 as Continuation<*>) as AskWiringAnswers3).invokeSuspend(Result.success(Unit))
    else -> (create(p1 as CoroutineScope, p2 as Continuation<*>) as AskWiringAnswers3).invokeSuspend(Result.success(Unit))
  }

  override fun invokeSuspend(result: Result<Any?>): Any? {
    return when (classId) {
      0 -> {
        // Rethrows a failure passed in on resume before any work is done.
        result.getOrThrow()
        val key = input as String
        val written: WrittenWiring = wiring.written
        val page: CustomPage? = written.store.get(key)
        if (page == null) page else run {
          val sources = page.from
          val store: CustomPages = written.store
          // The first source supplies the URL; with no sources, the URL is the empty string.
          SourceText(sources.firstOrNull()?.url ?: "", page.title, listOf(page.overview, run {
            val file = store.filesOf(key).read(key)
            // A missing file still adds an empty entry, so the text becomes the overview followed
            // by "\n".
            if (file == null) null else plainText(file)
          }.orEmpty()).joinToString(separator = "\n"), emptyList())
        }
      }
      else -> {
        result.getOrThrow()
        val apps: PhoneApps = wiring.apps
        val installed: List<ApplicationInfo> = apps.pm.getInstalledApplications(0)
        // Installed packages that may be listed and that open links of their own sites
        val installedApps = installed.asSequence()
          .map { it.packageName }
          .filter(apps::listable)
          .filter { apps.verifiedSites(it).isNotEmpty() }
        // Packages that handle the standard entries (phone, messages, mail, maps)
        val standardApps = PhoneApps.STANDARD.asSequence()
          .flatMap { apps.pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(it)), 0).asSequence() }
          .map { it.activityInfo.packageName }
          .filter(apps::listable)
        // These keys skip the listable filters applied to the other two sources.
        val chosen = apps.choices.state.value.keys
        // distinct keeps the first occurrence, so a package found in several sources is resolved
        // once, and names that resolve to null are dropped.
        val shown: List<LinkApp> = (installedApps + standardApps + chosen)
          .distinct()
          .mapNotNull { runCatching { apps.app(it) }.getOrNull() }
          .sortedBy { it.name.lowercase() }
          .toList()

        shown.map { app ->
          val drawable = wiring.apps.icon(app.pkg)
          val bitmap = if (drawable != null) {
            // A failed conversion becomes a null icon and does not abort the list.
            runCatching {
              drawable.toBitmap().asImageBitmap()
            }.getOrNull()
          } else {
            null
          }
          Pair(app, bitmap)
        }
      }
    }
  }

  /**
   * For classId 0 the value stored in input is the page key; for other ids it is the
   * CoroutineScope, which is never read.
   */
  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (classId) {
    0 -> {
      val lambda = AskWiringAnswers3(wiring, completion as Continuation<Any?>?, 0)
      lambda.input = value
      lambda
    }
    else -> {
      val lambda = AskWiringAnswers3(wiring, completion as Continuation<Any?>?, 1)
      lambda.input = value
      lambda
    }
  }
}
