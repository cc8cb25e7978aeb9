console.log('vallezo:loaded');
jsInterface.syncCookies();
