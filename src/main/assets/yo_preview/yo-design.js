// Shared by yo-kujundusvalikud.html and -en.html; each page sets statusText before loading it.
// The seven brands of the settings screen, with the defaults of yo-default-design.json.
var brands = [
  ["Snapchat", "#fffbe6"], ["WhatsApp", "#eaf7ee"], ["Telegram", "#e8f3fb"], ["Instagram", "#fcedf3"],
  ["Messenger", "#ecf1fe"], ["Discord", "#eeeffd"], ["Viber", "#f3edfb"]
];

function field(id) { return document.getElementById(id); }
// Numbers are kept inside the range that PermissionDesign.parse accepts.
function number(id, min, fallback) {
  var value = parseFloat(field(id).value);
  if (isNaN(value)) value = fallback;
  return Math.min(512, Math.max(min, value));
}

brands.forEach(function (brand, i) {
  var tr = document.createElement("tr");
  tr.innerHTML = "<td>" + brand[0] + "</td>" +
    "<td><input id='name" + i + "' type='color' value='#1d1b20'></td>" +
    "<td><input id='row" + i + "' type='color' value='" + brand[1] + "'></td>" +
    "<td><input id='size" + i + "' type='number' min='1' max='512' value='15'></td>" +
    "<td><input id='gap" + i + "' type='number' min='0' max='512' value='12'></td>";
  field("apps").appendChild(tr);
});

// Returns the design as an object (not a string), so evaluateJavascript hands back its JSON.
function currentDesign() {
  var apps = {};
  brands.forEach(function (brand, i) {
    apps[brand[0].toLowerCase()] = {
      nameColor: field("name" + i).value,
      rowColor: field("row" + i).value,
      nameSizeSp: number("size" + i, 1, 15),
      itemGapDp: number("gap" + i, 0, 12)
    };
  });
  var design = {
    format: "yo-slg-design",
    version: 1,
    layout: field("layout").value,
    rowGapDp: number("rowGap", 0, 8),
    apps: apps,
    preview: { palette: field("palette").value }
  };
  if (field("useBackground").checked) design.background = field("background").value;
  return design;
}

// Redraws the preview list from the current design.
function render() {
  var design = currentDesign();
  var box = field("preview");
  box.className = design.layout;
  box.style.background = design.background || "transparent";
  box.innerHTML = "";
  brands.forEach(function (brand, i) {
    var app = design.apps[brand[0].toLowerCase()];
    var row = document.createElement("div");
    row.className = "row";
    row.style.background = app.rowColor;
    row.style.marginTop = (i === 0 ? 0 : design.rowGapDp) + "px";
    var name = document.createElement("b");
    name.textContent = brand[0];
    name.style.color = app.nameColor;
    name.style.fontSize = app.nameSizeSp + "px";
    name.style.marginRight = app.itemGapDp + "px";
    var status = document.createElement("small");
    status.textContent = statusText;
    row.appendChild(name);
    row.appendChild(status);
    box.appendChild(row);
  });
}

document.addEventListener("input", render);
document.addEventListener("change", render);
render();
