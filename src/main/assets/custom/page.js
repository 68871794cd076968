/*
 * The written page's only script: a tapped link goes to the address in its data-open, which the
 * app's WebView client hands to a browser tab, and tables marked as charts get chart.js.
 */
document.addEventListener("click", function (e) {
  var a = e.target.closest && e.target.closest("a[data-open]");
  if (!a) return;
  e.preventDefault();
  var to = a.getAttribute("data-open");
  if (/^https?:\/\//i.test(to)) location.href = to;
});
if (document.querySelector("table.chart, table[data-chart]")) {
  var s = document.createElement("script");
  s.src = "/t/chart.js";
  document.head.appendChild(s);
}
