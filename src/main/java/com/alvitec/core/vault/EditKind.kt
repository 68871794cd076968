/*
 * The kinds of change an organize round proposes for one item. The declared order is the order
 * the review groups them in. A tag, an untag and an app can come several times for one item, so
 * their edit keys carry the value too.
 */
package com.alvitec.core.vault

/** One kind of proposed item change; [key] names it in edit keys such as `tag:item-1:work`. */
enum class EditKind(val key: String) {
    Name("name"),
    Group("group"),
    Tag("tag"),
    Untag("untag"),
    Service("service"),
    Site("site"),
    Username("username"),
    App("app"),
}
