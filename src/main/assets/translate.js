/*
 * The page side of translation, joined after page.js into one script (WebViewEngine.script) and
 * run in the same "alvitec" world. It adds four operations to page.js's table: "tr.language"
 * (the declared language, a text sample and the first text blocks), "tr.take" (text segments not
 * yet asked for, up to a number of characters), "tr.put" (translated texts by segment id) and
 * "tr.original" (puts every original text back). Once a page is being translated, text that
 * appears later is reported with {op: "untranslated"}, so the app asks for it too.
 */
(() => {
  const bridge = window.__alvitec
  if (!bridge || bridge.ops["tr.take"]) return
  const SKIP = new Set(["SCRIPT", "STYLE", "NOSCRIPT", "TEMPLATE", "CODE", "PRE", "TEXTAREA", "SVG", "MATH"])
  const BLOCK = "p,li,td,th,dd,dt,h1,h2,h3,h4,h5,h6,blockquote,figcaption,caption,label,button,a,div,section,article"
  // Segment ids by text node, and each segment's node, original text and state.
  const ids = new WeakMap(), segments = [], groups = new WeakMap()
  let nextGroup = 0, on = false, timer = 0

  const texts = () => {
    const out = []
    const walk = document.createTreeWalker(document.body || document.documentElement, NodeFilter.SHOW_TEXT, {
      acceptNode: n => {
        for (let p = n.parentElement; p; p = p.parentElement) if (SKIP.has(p.tagName.toUpperCase())) return NodeFilter.FILTER_REJECT
        return /\p{L}{2}/u.test(n.data) ? NodeFilter.FILTER_ACCEPT : NodeFilter.FILTER_REJECT
      },
    })
    for (let n = walk.nextNode(); n; n = walk.nextNode()) out.push(n)
    return out
  }
  const segmentOf = node => {
    if (!ids.has(node)) {
      const block = node.parentElement.closest(BLOCK) || node.parentElement
      if (!groups.has(block)) groups.set(block, nextGroup++)
      ids.set(node, segments.length)
      segments.push({ node, original: node.data, state: "new", group: groups.get(block) })
    }
    return ids.get(node)
  }

  Object.assign(bridge.ops, {
    "tr.language": () => {
      const body = (document.body && document.body.innerText) || ""
      const blocks = [...document.querySelectorAll("p,h1,h2,h3,li")].map(b => b.innerText.trim())
        .filter(t => t.length > 20).slice(0, 12)
      return { declared: document.documentElement.lang || "", sample: body.slice(0, 1500), blocks }
    },
    "tr.take": a => {
      on = true
      let left = a.chars
      const fresh = texts().map(segmentOf).filter(id => segments[id].state === "new")
      // The newest segments are those found last, e.g. a feed's freshly loaded items.
      if (a.newest) fresh.reverse()
      const out = []
      for (const id of fresh) {
        const s = segments[id], text = s.node.data.trim()
        if (out.length && text.length > left) break
        s.state = "asked"
        left -= text.length
        out.push({ id, group: s.group, text })
      }
      return { segments: out }
    },
    "tr.put": a => {
      for (const id of a.asked) {
        const s = segments[id]
        if (!s) continue
        const t = a.texts[String(id)]
        if (t == null) { s.state = a.failed ? "failed" : "new"; continue }
        // Spaces around the text stay, so words beside it don't run together.
        const lead = s.original.match(/^\s*/)[0], trail = s.original.match(/\s*$/)[0]
        if (s.node.isConnected) s.node.data = lead + t + trail
        s.state = "done"
      }
      return {}
    },
    "tr.original": () => {
      on = false
      for (const s of segments) {
        if (s.state === "done" && s.node.isConnected) s.node.data = s.original
        s.state = "new"
      }
      return {}
    },
  })

  // Only added nodes count, not the text that tr.put changes in place.
  new MutationObserver(list => {
    if (!on || timer || !list.some(m => m.addedNodes.length)) return
    timer = setTimeout(() => {
      timer = 0
      if (texts().some(n => !ids.has(n))) bridge.send({ op: "untranslated" })
    }, 500)
  }).observe(document, { subtree: true, childList: true })
})()
