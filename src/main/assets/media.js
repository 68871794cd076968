/*
 * The part of the bridge that runs in the page's own world (WebViewEngine.mediaScript), where the
 * page's scripts and their properties are visible. page.js's "read" operation puts a script in
 * the data-alvitec-read attribute and fires "alvitec-read"; this runs it and leaves the result as
 * text in data-alvitec-result, which page.js reads back at once (events fire synchronously
 * across worlds). For example a video site's script that reads a clip id out of the page.
 */
(() => {
  if (window.__alvitecMedia) return
  window.__alvitecMedia = true
  document.addEventListener("alvitec-read", () => {
    const root = document.documentElement
    const script = root.getAttribute("data-alvitec-read")
    if (!script) return
    let value
    try {
      value = (0, eval)(script)
    } catch (e) {
      value = null
    }
    if (value != null) root.setAttribute("data-alvitec-result", typeof value === "string" ? value : JSON.stringify(value))
  })
})()
