/*
 * Draws a bar chart above each table marked as a chart (class "chart" or a data-chart attribute):
 * the first cell of each body row is the label, the first number in the row is the value.
 */
(function () {
  var NS = "http://www.w3.org/2000/svg";
  function el(name, attrs, text) {
    var n = document.createElementNS(NS, name);
    for (var k in attrs) n.setAttribute(k, attrs[k]);
    if (text != null) n.textContent = text;
    return n;
  }
  document.querySelectorAll("table.chart, table[data-chart]").forEach(function (table) {
    var rows = [];
    table.querySelectorAll("tbody tr, tr").forEach(function (tr) {
      var cells = tr.querySelectorAll("td");
      if (cells.length < 2) return;
      for (var i = 1; i < cells.length; i++) {
        var v = parseFloat(cells[i].textContent.replace(/[^0-9.\-]/g, ""));
        if (!isNaN(v)) { rows.push([cells[0].textContent.trim(), v]); return; }
      }
    });
    if (!rows.length) return;
    var max = Math.max.apply(null, rows.map(function (r) { return Math.abs(r[1]); })) || 1;
    var bar = 22, gap = 8, width = 320, label = 110;
    var svg = el("svg", { "class": "chart", viewBox: "0 0 " + width + " " + rows.length * (bar + gap), role: "img" });
    rows.forEach(function (r, i) {
      var y = i * (bar + gap);
      svg.appendChild(el("text", { x: 0, y: y + bar * 0.7 }, r[0].slice(0, 16)));
      svg.appendChild(el("rect", { x: label, y: y, height: bar, width: Math.max(1, Math.abs(r[1]) / max * (width - label - 40)) }));
      svg.appendChild(el("text", { x: label + Math.abs(r[1]) / max * (width - label - 40) + 4, y: y + bar * 0.7 }, String(r[1])));
    });
    table.parentNode.insertBefore(svg, table);
  });
})();
