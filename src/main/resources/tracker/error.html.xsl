<?xml version="1.0" encoding="UTF-8"?>
<!-- The page shown when a report page fails. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html>
      <head><title>Error</title></head>
      <body>
        <h1>The page <xsl:value-of select="/error/page"/> could not be made</h1>
        <p><xsl:value-of select="/error/message"/></p>
        <p><a href="summary.html">Summary</a></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
