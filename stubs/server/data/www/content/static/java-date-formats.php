["yyyy-MM-dd'T'HH:mm:ssZ", "EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss"]
