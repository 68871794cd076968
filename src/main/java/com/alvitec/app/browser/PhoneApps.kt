/*
 * Answers questions about installed apps for link handling by calling PackageManager and
 * DomainVerificationManager directly. only() turns a link into an intent, normalizes it, resolves
 * it, and maps the winning package to a LinkTarget.AppOnly through app(). listable() filters
 * candidates using the lazily computed browser set and a launcher check. Domain state from state()
 * feeds verifiedSites(), which reduces verified hosts to registrable sites through
 * PublicSuffixSites. Failed lookups become null or empty, except app(), which lets the exception
 * escape.
 */
package com.alvitec.app.browser

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.graphics.drawable.Drawable
import android.net.Uri
import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.alvitec.core.browser.AppChoice
import com.alvitec.core.browser.AppChoices
import com.alvitec.core.browser.LinkApp
import com.alvitec.core.browser.LinkTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Phone apps / domain verification / icons — resolver and package-manager calls, no model. */
class PhoneApps(
    val context: Context,
    val pm: PackageManager,
    val domains: DomainVerificationManager,
    /** Installed web browsers — never offered in the app-only choice sheet. */
    browsers: Lazy<Set<String>>,
) {

    /** Installed web browsers — never offered in the app-only choice sheet. */
    val browsers: Set<String> by browsers

    lateinit var choices: AppChoices

    /** The phone's apps as the app sees them, with the per-app link [choices]. */
    constructor(context: Context, choices: AppChoices) : this(
        context,
        context.packageManager,
        context.getSystemService(DomainVerificationManager::class.java)!!,
        lazy {
            // A browser is an app that opens any web address, such as a plain https link.
            val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://")).addCategory(Intent.CATEGORY_BROWSABLE)
            context.packageManager.queryIntentActivities(web, PackageManager.MATCH_ALL).map { it.activityInfo.packageName }.toSet()
        },
    ) {
        this.choices = choices
    }

    /** [pkg] with its label; throws when the package can't be read. */
    fun app(pkg: String): LinkApp {
        // getApplicationInfo throws for a package that isn't installed or visible; unlike label(),
        // nothing catches it here.
        val label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        return LinkApp(pkg, label)
    }

    /** [pkg] with its label, or null when the package can't be read. */
    fun linkApp(pkg: String): LinkApp? = runCatching { app(pkg) }.getOrNull()

    /** The sites whose links [pkg] opens: see [verifiedSites]. */
    fun sites(pkg: String): Set<String> = verifiedSites(pkg)

    /**
     * The installed apps that open links, by name: listable apps verified for a site, or that a
     * link already went to (they have a choice).
     */
    suspend fun list(): List<LinkApp> = withContext(Dispatchers.IO) {
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }.distinct()
            .filter { listable(it) && (it in choices.state.value || verifiedSites(it).isNotEmpty()) }
            .mapNotNull(::linkApp).sortedBy { it.name.lowercase() }
    }

    /** [app]'s icon as an image; an unreadable icon gives a blank one. */
    fun icon(app: LinkApp): ImageBitmap = icon(app.pkg)?.toBitmap(48, 48)?.asImageBitmap() ?: ImageBitmap(1, 1)

    /** Keeps [choice] for links into [pkg]. */
    fun choose(pkg: String, choice: AppChoice) = choices.write(choices.state.value + (pkg to choice))

    /** Unreadable icon reads as none; callers fall back to the generic glyph. */
    fun icon(packageName: String): Drawable? = runCatching { pm.getApplicationIcon(packageName) }.getOrNull()

    /** The app's label, or null when it can't be read. */
    fun label(packageName: String): String? = runCatching {
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    }.getOrNull()

    /**
     * Offerable app for the app-only choice sheet: anything that isn't
     * AlviTec and isn't a web browser, with a launcher activity present.
     */
    fun listable(packageName: String): Boolean =
        packageName != context.packageName &&
            packageName !in browsers &&
            pm.getLaunchIntentForPackage(packageName) != null

    /**
     * Returns the app-only target together with the exact intent to launch. When an intent: link
     * fails to parse, the result is an empty target and a null intent.
     */
    fun only(uri: Uri): Pair<LinkTarget.AppOnly, Intent?> {
        // A null scheme compares as not equal, so a scheme-less Uri becomes a plain view intent.
        // Upper-case INTENT: still goes to the parser.
        val intent = if (uri.scheme.equals("intent", ignoreCase = true)) {
            // parseUri throws on a malformed intent: string; runCatching turns that into null,
            // which triggers the early return below.
            runCatching { Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME) }.getOrNull()
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        } ?: return Pair(LinkTarget.AppOnly(null), null)
        // Normalize for resolution and reuse the same intent to open: the
        // browsable category goes on, component and selector come off, so
        // what resolves is what launches.
        intent.addCategory(Intent.CATEGORY_BROWSABLE).setComponent(null).setSelector(null)
        val fallback = intent.getStringExtra("browser_fallback_url")
            ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
        // MATCH_DEFAULT_ONLY restricts resolution to activities declaring the default category.
        // With several candidates and no preference set, the platform's resolver comes back
        // instead of an app.
        val pkg = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        // Our own app is no target.
        val resolved = pkg?.takeIf { it != context.packageName }
        // "android" is the resolver's chooser, not an app.
        val platformFallback = resolved == "android"
        // app() is only reached for a real third-party package, and it throws if that package's
        // info can't be read.
        val app = resolved?.takeIf { !platformFallback }?.let { this.app(it) }
        // The target carries the intent's explicit package: the package= part of an intent: link,
        // or null for a plain view intent. The normalization above doesn't clear it.
        return Pair(
            LinkTarget.AppOnly(app, platformFallback, fallback, intent.`package`),
            intent,
        )
    }

    /**
     * MOBILE anchors at the first label, so `m.` and `mobile.` prefixes match, but an `m` inside a
     * longer label such as `am.` doesn't. web() pins the package on a browsable view intent,
     * unlike only(), which resolves without one.
     */
    companion object {
        /** Mobile-site host prefix: `m.` or `mobile.`. */
        val MOBILE = Regex("^(m|mobile)\\.")

        /** Base scheme space to answer for. */
        val STANDARD = listOf("tel:0", "sms:0", "smsto:0", "mailto:someone@example.com", "geo:0,0")

        /** The web-link intent for a URL + package. */
        fun web(uri: Uri, packageName: String): Intent = Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(packageName)
    }

    /**
     * Returns null when the package can't be queried. verifiedSites() then gives an empty set. For
     * verified hosts, it strips a leading `*.` so a wildcard host groups under the same site as
     * its base domain.
     */
    fun state(packageName: String): DomainVerificationUserState? =
        runCatching { domains.getDomainVerificationUserState(packageName) }.getOrNull()

    /** Sites whose links [packageName] is verified to open, grouped by registrable domain. */
    fun verifiedSites(packageName: String): Set<String> = state(packageName)?.hostToStateMap
        ?.filterValues { it == DomainVerificationUserState.DOMAIN_STATE_VERIFIED }
        ?.keys
        ?.mapNotNullTo(mutableSetOf()) { host ->
            PublicSuffixSites.site("https://${host.removePrefix("*.")}")
        }
        ?: emptySet()
}
