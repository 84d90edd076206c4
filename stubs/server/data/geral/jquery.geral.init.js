/* General script of the book pages (stand-in): hands the page's answers to the app (CustomWebView.textareaValues). */
function answers(selector) {
  var out = [], els = document.querySelectorAll(selector);
  for (var i = 0; i < els.length; i++) { var o = {}; o[String(i)] = els[i].value; out.push(o); }
  return JSON.stringify(out);
}
function setTextAreaValues() {
  var values = answers('textarea') + '##' + answers('input[name="lac"]') + '##' + answers('input[name="compl"]');
  if (window.JSInterface) { window.JSInterface.textareaValues(values); }
}
function odOnline(online) { document.documentElement.setAttribute('data-online', String(online)); }
