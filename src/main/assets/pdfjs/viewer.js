/*
 * Draws a PDF with pdf.js: reads k and src from the address, loads the file through the app's
 * /file route on the same host (which fetches it with the tab's cookies), and paints every page
 * onto a canvas the width of the screen, one below the other.
 */
import * as pdfjs from "./pdf.min.mjs"

pdfjs.GlobalWorkerOptions.workerSrc = "./pdf.worker.min.mjs"
const params = new URLSearchParams(location.search)
const src = params.get("src") || ""
const note = document.getElementById("note")
const pages = document.getElementById("pages")
document.title = decodeURIComponent(src.split("?")[0].split("/").pop() || "PDF")

try {
  const file = "/file?k=" + encodeURIComponent(params.get("k") || "") + "&src=" + encodeURIComponent(src)
  const pdf = await pdfjs.getDocument({ url: file }).promise
  note.remove()
  const dpr = window.devicePixelRatio || 1
  for (let n = 1; n <= pdf.numPages; n++) {
    const page = await pdf.getPage(n)
    // The page fills the screen's width, drawn at the screen's pixel density.
    const scale = (document.body.clientWidth - 16) / page.getViewport({ scale: 1 }).width
    const viewport = page.getViewport({ scale: scale * dpr })
    const canvas = document.createElement("canvas")
    canvas.width = viewport.width
    canvas.height = viewport.height
    canvas.style.width = viewport.width / dpr + "px"
    pages.appendChild(canvas)
    await page.render({ canvasContext: canvas.getContext("2d"), viewport }).promise
  }
} catch (e) {
  note.textContent = "Couldn't open this document · " + (e && e.message || e)
}
