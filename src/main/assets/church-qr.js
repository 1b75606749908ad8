// Injected into chat pages by SermonWebViewClient: a QR button that scans with NativeScan, then
// opens a scanned https link or shows what came back.
(function () {
  if (!window.NativeScan || document.getElementById('church-qr')) return;
  var b = document.createElement('button');
  b.id = 'church-qr';
  b.textContent = 'QR';
  b.style.cssText = 'position:fixed;right:16px;bottom:16px;z-index:9999;background:#ff7a3d;color:#fff;' +
    'border:0;border-radius:24px;padding:12px 18px;font-size:16px;font-weight:600';
  b.onclick = function () { window.NativeScan.scan(); };
  document.body.appendChild(b);
  window.__arScanResult = function (text, err) {
    if (err) alert(err);
    else if (/^https:\/\//.test(text)) location.href = text;
    else if (text) alert(text);
  };
})();
