// Run on an article after it loads on a tablet: a larger base font size, the text in a column of
// readable width, images no wider than the column, and links that open outside the article.
(function () {
    document.body.style.fontSize = '19px';
    document.body.style.maxWidth = '760px';
    document.body.style.margin = '0 auto';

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
