/*
 * The page side of AlviTec's bridge (PageBridge.kt). It runs in every frame, in the isolated
 * "alvitec" world, and talks through the `alvitec` message port: requests come in as
 * {id, op, args} and each is answered with an object carrying the same id; reports that the frame
 * sends by itself carry id 0 and its frame id (hello, child, gone, asks, media, press, focus,
 * typed, submitted). Elements are named by small numeric ids that stay fixed for the page's life.
 * translate.js adds its "tr." operations to the same table.
 */
(() => {
  if (window.__alvitec) return
  const frame = Math.random().toString(36).slice(2) + Date.now().toString(36)
  const send = o => alvitec.postMessage(JSON.stringify(Object.assign({ id: 0, frame }, o)))
  const ops = {}
  window.__alvitec = { ops, send, frame }

  // Element ids: the same element always gets the same number.
  const ids = new WeakMap(), els = [null]
  const idOf = el => {
    if (!ids.has(el)) { ids.set(el, els.length); els.push(el) }
    return ids.get(el)
  }
  const byId = id => {
    const el = els[id]
    if (!el || !el.isConnected) throw new Error("element " + id + " is gone; look again")
    return el
  }

  // What an element is called: its label, aria words, text, or title, cut to 200 characters.
  const clean = s => (s || "").replace(/\s+/g, " ").trim().slice(0, 200)
  const labelOf = el => {
    const byFor = el.id && document.querySelector('label[for="' + CSS.escape(el.id) + '"]')
    return clean(el.getAttribute("aria-label") || (byFor && byFor.innerText) ||
      (el.closest("label") && el.closest("label").innerText) || "")
  }
  const nameOf = el => clean(labelOf(el) || el.innerText || el.value && el.type !== "password" && el.value ||
    el.getAttribute("alt") || el.getAttribute("title") || el.getAttribute("placeholder") || el.name || "")
  const roleOf = el => {
    const r = el.getAttribute("role")
    if (r) return r
    const t = el.tagName.toLowerCase(), type = (el.type || "").toLowerCase()
    if (t === "a" && el.href) return "link"
    if (t === "button" || ["button", "submit", "reset"].includes(type) && t === "input") return "button"
    if (t === "select") return "combobox"
    if (t === "textarea") return "textbox"
    if (t === "input") return type === "checkbox" ? "checkbox" : type === "radio" ? "radio" : "textbox"
    if (/^h[1-6]$/.test(t)) return "heading"
    if (t === "img") return "img"
    return ""
  }
  const seen = el => {
    const r = el.getBoundingClientRect()
    return r.width > 0 && r.height > 0 && r.bottom > 0 && r.right > 0 && r.top < innerHeight && r.left < innerWidth
  }
  const shown = el => {
    if (!el.getClientRects().length) return false
    const s = getComputedStyle(el)
    return s.visibility !== "hidden" && s.display !== "none"
  }
  const CONTROLS = "a[href],button,input:not([type=hidden]),select,textarea,[role=button],[role=link]," +
    "[role=checkbox],[role=tab],[role=menuitem],[role=option],[role=switch],[contenteditable=true]"

  // One node as Node.kt reads it.
  const nodeOf = el => {
    const role = roleOf(el) || "generic", t = el.tagName.toLowerCase(), type = (el.type || "").toLowerCase()
    const n = { role, name: nameOf(el), id: idOf(el), seen: seen(el), y: Math.round(el.getBoundingClientRect().top + scrollY) }
    if (t === "input" || t === "textarea" || t === "select") {
      n.secret = type === "password"
      n.filled = !!el.value
      if (!n.secret && el.value) n.value = clean(el.value)
    }
    if (type === "checkbox" || type === "radio") n.checked = el.checked
    if (el.disabled) n.disabled = true
    if (role === "heading") n.level = +t.slice(1) || 2
    if (el.href && t === "a") n.href = el.href
    if (el.closest("dialog[open],[role=dialog],[aria-modal=true]")) n.layer = true
    return n
  }
  const controls = () => [...document.querySelectorAll(CONTROLS)].filter(shown).slice(0, 400).map(nodeOf)

  // The page's headings, text blocks and controls in document order.
  const look = () => {
    const out = []
    const walk = document.createTreeWalker(document.body || document.documentElement, NodeFilter.SHOW_ELEMENT)
    for (let el = walk.currentNode; el && out.length < 600; el = walk.nextNode()) {
      if (["SCRIPT", "STYLE", "NOSCRIPT", "TEMPLATE"].includes(el.tagName)) continue
      if (el.matches(CONTROLS) || /^H[1-6]$/.test(el.tagName)) { if (shown(el)) out.push(nodeOf(el)); continue }
      if (["P", "LI", "TD", "DD", "BLOCKQUOTE", "FIGCAPTION"].includes(el.tagName) && shown(el) &&
          !el.querySelector(CONTROLS)) {
        const text = clean(el.innerText)
        if (text) out.push({ role: "text", name: text, seen: seen(el) })
      }
    }
    return out
  }

  // Forms and their fields.
  const formIndex = el => el.form ? [...document.forms].indexOf(el.form) : -1
  const FIELDS = "input:not([type=hidden]):not([type=submit]):not([type=button]):not([type=reset]):not([type=image]),select,textarea"
  const fieldOf = el => ({
    id: idOf(el), tag: el.tagName.toLowerCase(), type: (el.type || "").toLowerCase(),
    autocomplete: el.getAttribute("autocomplete") || "", name: el.name || "", htmlId: el.id || "",
    label: labelOf(el), placeholder: el.getAttribute("placeholder") || "", form: formIndex(el),
    filled: !!el.value, editable: !el.disabled && !el.readOnly,
    maxLength: el.maxLength > 0 ? el.maxLength : null,
  })
  const buttons = () => [...document.querySelectorAll("button,input[type=submit],input[type=button],[role=button]")]
    .filter(shown).map(el => ({ id: idOf(el), role: roleOf(el) || "button", name: nameOf(el), form: formIndex(el),
      submit: (el.type || "").toLowerCase() === "submit" }))

  // Sets a value the way typing does, so the page's own listeners see it.
  const setValue = (el, value) => {
    const proto = el.tagName === "SELECT" ? HTMLSelectElement : el.tagName === "TEXTAREA" ? HTMLTextAreaElement : HTMLInputElement
    Object.getOwnPropertyDescriptor(proto.prototype, "value").set.call(el, value)
    el.dispatchEvent(new Event("input", { bubbles: true }))
    el.dispatchEvent(new Event("change", { bubbles: true }))
  }

  // Child frames: each child tells its parent its id, and the parent tells the app.
  const children = new Map()
  addEventListener("message", e => {
    const child = e.data && e.data.alvitecChild
    if (!child) return
    const iframe = [...document.querySelectorAll("iframe,frame")].find(f => f.contentWindow === e.source)
    if (iframe) { children.set(child, iframe); send({ op: "child", child }) }
  })
  const childEl = id => {
    const f = children.get(id)
    if (!f || !f.isConnected) throw new Error("the frame is gone; look again")
    return f
  }

  // Files the page links to, fetched once and read in chunks.
  const files = new Map()
  const base64 = blob => new Promise((ok, fail) => {
    const r = new FileReader()
    r.onload = () => ok(String(r.result).replace(/^data:[^,]*,/, ""))
    r.onerror = () => fail(r.error)
    r.readAsDataURL(blob)
  })

  // The video a press or a download is about, marked for the site's page script.
  let pressedVideo = null
  const bestVideo = pressed => {
    if (pressed && pressedVideo && pressedVideo.isConnected) return pressedVideo
    const all = [...document.querySelectorAll("video")].filter(shown)
    const area = v => { const r = v.getBoundingClientRect(); return seen(v) ? r.width * r.height : 0 }
    return all.find(v => !v.paused) || all.sort((a, b) => area(b) - area(a))[0] || null
  }
  const meta = name => {
    const m = document.querySelector('meta[property="' + name + '"],meta[name="' + name + '"]')
    return m ? m.content || "" : ""
  }

  let changed = Date.now()
  new MutationObserver(() => { changed = Date.now(); asksSoon() })
    .observe(document, { subtree: true, childList: true, attributes: true, characterData: true })

  Object.assign(ops, {
    contains: a => ({ found: ((document.body && document.body.innerText) || "").includes(a.text) }),
    text: () => ({ text: (document.body && document.body.innerText) || "" }),
    controls: () => ({ url: location.href, nodes: controls() }),
    look: () => ({ url: location.href, nodes: look() }),
    fields: () => ({ url: location.href, fields: [...document.querySelectorAll(FIELDS)].filter(shown).map(fieldOf), buttons: buttons() }),
    forms: () => ({ forms: [...document.forms].map(f => ({ action: f.getAttribute("action") ? f.action : null,
      fields: [...f.elements].map(e => e.name || e.id || e.type).filter(Boolean) })) }),
    fill: a => {
      if (a.origin !== location.origin) return { error: "the frame moved to another site; look again" }
      for (const v of a.values) setValue(byId(v.id), v.value)
      return {}
    },
    select: a => {
      const el = byId(a.id)
      if (el.tagName !== "SELECT") return { error: "that element isn't a list to choose from" }
      const o = [...el.options].find(o => clean(o.text) === a.option || o.value === a.option) ||
        [...el.options].find(o => clean(o.text).toLowerCase().includes(a.option.toLowerCase()))
      if (!o) return { error: "no option " + a.option + "; the options are " + [...el.options].map(o => clean(o.text)).join(", ") }
      setValue(el, o.value)
      return {}
    },
    submit: a => {
      const el = byId(a.id), form = el.form || el.closest("form")
      if (!form) return { error: "that element isn't in a form" }
      form.requestSubmit ? form.requestSubmit(el.type === "submit" ? el : undefined) : form.submit()
      return {}
    },
    prepare: a => {
      const el = byId(a.id)
      el.focus()
      if (el.select) el.select()
      return {}
    },
    target: a => {
      const el = byId(a.id)
      el.scrollIntoView({ block: "center", inline: "center" })
      const r = el.getBoundingClientRect()
      return { x: r.left + r.width / 2, y: r.top + r.height / 2 }
    },
    scrollChild: a => { childEl(a.child).scrollIntoView({ block: "center" }); return {} },
    childOffset: a => {
      const f = childEl(a.child), r = f.getBoundingClientRect()
      return { x: r.left + f.clientLeft, y: r.top + f.clientTop }
    },
    viewport: () => {
      const v = window.visualViewport
      return { scale: v ? v.scale : 1, dpr: devicePixelRatio, ox: v ? v.offsetLeft : 0, oy: v ? v.offsetTop : 0 }
    },
    scroll: a => {
      const h = document.scrollingElement || document.documentElement
      if (a.edge) scrollTo({ top: a.down ? h.scrollHeight : 0 })
      else scrollBy({ top: (a.down ? 1 : -1) * innerHeight * 0.8 })
      return {}
    },
    quiet: () => ({ ms: Date.now() - changed }),
    pictures: () => ({ pictures: [...document.images].filter(i => i.naturalWidth >= 100 && i.naturalHeight >= 100 && /^https?:/.test(i.currentSrc))
      .slice(0, 30).map(i => ({ url: i.currentSrc, alt: clean(i.alt), near: clean((i.closest("figure,article,section,div") || i).innerText).slice(0, 120) })) }),
    pause: () => { document.querySelectorAll("video,audio").forEach(m => m.pause()); return {} },
    play: async () => {
      const m = [...document.querySelectorAll("video,audio")].find(m => m.paused && (m.currentTime > 0 || shown(m)))
      if (!m) return { played: false }
      try { await m.play(); return { played: true } } catch (e) { return { played: false } }
    },
    file: async a => {
      if (!files.has(a.url)) {
        // Held files are those the page itself keeps (blob: and data: addresses); others are
        // fetched with the page's cookies.
        if (a.held !== /^(blob|data):/.test(a.url)) return { missing: true }
        const r = await fetch(a.url, { credentials: "include" })
        if (!r.ok) return { error: "HTTP " + r.status }
        const disposition = r.headers.get("content-disposition") || ""
        const named = /filename\*?=(?:UTF-8'')?"?([^";]+)"?/i.exec(disposition)
        files.set(a.url, { blob: await r.blob(), name: named ? decodeURIComponent(named[1]) : null })
      }
      const f = files.get(a.url)
      return { name: f.name, size: f.blob.size, type: f.blob.type }
    },
    chunk: async a => {
      const f = files.get(a.url)
      if (!f) return { error: "the file is gone" }
      return { data: await base64(f.blob.slice(a.from, a.from + a.size)) }
    },
    fileDone: a => { files.delete(a.url); return {} },
    // Runs a script in the page's own world through media.js and reads its result back.
    read: a => {
      const root = document.documentElement
      root.setAttribute("data-alvitec-read", a.marker)
      root.removeAttribute("data-alvitec-result")
      document.dispatchEvent(new CustomEvent("alvitec-read"))
      const value = root.getAttribute("data-alvitec-result")
      root.removeAttribute("data-alvitec-read")
      root.removeAttribute("data-alvitec-result")
      return { value }
    },
    video: a => {
      const v = bestVideo(a.pressed)
      if (!v) return { found: false }
      document.querySelectorAll("video[data-alvitec-video]").forEach(o => o.removeAttribute("data-alvitec-video"))
      v.setAttribute("data-alvitec-video", "")
      const link = v.closest("a[href]")
      const about = [meta("og:url"), (document.querySelector("link[rel=canonical]") || {}).href || "",
        ...[...(v.closest("article") || document).querySelectorAll("a[href]")].slice(0, 40).map(l => l.href)]
      return { found: true, src: v.currentSrc || v.src || "", link: link ? link.href : location.href,
        title: document.title, description: meta("og:description") || meta("description"), about: about.join(" ") }
    },
    foot: a => { document.documentElement.style.setProperty("padding-bottom", (a.h / devicePixelRatio) + "px"); return {} },
  })

  alvitec.onmessage = async e => {
    let m
    try { m = JSON.parse(e.data) } catch (err) { return }
    let out
    try {
      const op = ops[m.op]
      out = op ? (await op(m.args || {})) || {} : { error: "unknown operation " + m.op }
    } catch (err) {
      out = { error: String(err && err.message || err) }
    }
    // The foot message carries id 0 and wants no answer.
    if (m.id) alvitec.postMessage(JSON.stringify(Object.assign(out, { id: m.id })))
  }

  // What the page's forms ask for, sent again only when it changes.
  let asks = "", asksTimer = 0
  const asksNow = () => {
    asksTimer = 0
    const inputs = [...document.querySelectorAll(FIELDS)].filter(shown)
    const ac = el => (el.getAttribute("autocomplete") || "").toLowerCase()
    const passwords = inputs.filter(el => el.type === "password")
    const found = []
    if (passwords.some(el => ac(el) !== "new-password") && passwords.length < 2) found.push("login")
    if (passwords.some(el => ac(el) === "new-password") || passwords.length >= 2) found.push("new_password")
    if (inputs.some(el => /^cc-/.test(ac(el)) || /card.?number|cardnumber/i.test(el.name + " " + el.id))) found.push("payment")
    if (inputs.some(el => /^(street-address|address-line1|postal-code|tel|given-name|family-name|bday)/.test(ac(el)))) found.push("personal")
    const now = found.join(",")
    if (now !== asks) { asks = now; send({ op: "asks", asks: found }) }
  }
  const asksSoon = () => { if (!asksTimer) asksTimer = setTimeout(asksNow, 300) }

  // Media playback, pressed things, focus, typing and submitted forms.
  const playing = () => [...document.querySelectorAll("video,audio")].some(m => !m.paused && !m.ended)
  for (const t of ["play", "pause", "ended"]) {
    document.addEventListener(t, () => send({ op: "media", playing: playing() }), true)
  }
  document.addEventListener("contextmenu", e => {
    const el = e.target instanceof Element ? e.target : null
    if (!el) return
    const a = el.closest("a[href]"), img = el.closest("img")
    const v = el.closest("video") || [...document.querySelectorAll("video")].find(v => {
      const r = v.getBoundingClientRect()
      return e.clientX >= r.left && e.clientX <= r.right && e.clientY >= r.top && e.clientY <= r.bottom
    })
    if (v) pressedVideo = v
    const src = img ? img.currentSrc || img.src : null
    const vsrc = v ? v.currentSrc || v.src : null
    // A streamed video (no source, or a blob: one) has no file to fetch: the site's source saves it.
    const streamed = !!v && (!vsrc || vsrc.startsWith("blob:"))
    send({ op: "press", link: a ? a.href : null, image: src, held: !!src && /^(blob|data):/.test(src),
      video: streamed ? null : vsrc, streamed })
  }, true)
  document.addEventListener("focusin", e => {
    if (e.target.matches && e.target.matches(FIELDS)) send({ op: "focus", url: location.href, field: fieldOf(e.target) })
  }, true)
  document.addEventListener("focusout", e => {
    if (e.target.matches && e.target.matches(FIELDS)) send({ op: "focus", url: location.href, field: null })
  }, true)
  document.addEventListener("change", e => {
    const el = e.target
    if (!el.matches || !el.matches(FIELDS)) return
    const secret = el.type === "password"
    send({ op: "typed", url: location.href, field: el.name || el.id || "", type: el.type || "",
      value: secret ? null : el.value, secret })
  }, true)
  document.addEventListener("submit", e => {
    const f = e.target, fields = [...f.elements]
    const passwords = fields.filter(el => el.type === "password" && el.value)
    const user = fields.find(el => ["text", "email", "tel"].includes(el.type) && el.value &&
      /user|mail|login|name|phone/i.test(el.name + " " + el.id + " " + el.getAttribute("autocomplete")))
    if (!passwords.length) return
    send({ op: "submitted", url: location.href, username: user ? user.value : null,
      passwords: passwords.map(el => el.value),
      newPassword: passwords.some(el => el.getAttribute("autocomplete") === "new-password") || passwords.length >= 2 })
  }, true)

  send({ op: "hello", url: location.href })
  if (window.parent !== window) window.parent.postMessage({ alvitecChild: frame }, "*")
  addEventListener("pagehide", () => send({ op: "gone" }))
  addEventListener("pageshow", e => { if (e.persisted) send({ op: "hello", url: location.href }) })
  asksSoon()
})()
