// Run on the connector: the script sees it as "connector".
"API v" + connector.getAPIVersion()
