// Run on an article after it loads on a phone: a base font size for the narrow screen, images
// no wider than the screen, and links that open outside the article.
(function () {
    document.body.style.fontSize = '16px';

    var images = document.getElementsByTagName('img');
    for (var i = 0; i < images.length; i++) {
        images[i].style.maxWidth = '100%';
        images[i].style.height = 'auto';
    }

    var links = document.getElementsByTagName('a');
    for (var j = 0; j < links.length; j++) {
        links[j].setAttribute('target', '_blank');
    }
})();
