<?xml version="1.0" encoding="UTF-8"?>
<!-- The Dependency matrix page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:template match="/">
    <html>
      <head><title>Dependency matrix</title></head>
      <body>
        <h1>Dependency matrix</h1>
        <xsl:call-template name="links"/>
        <xsl:for-each select="/*/matrix">
          <table border="1" cellpadding="2">
            <xsl:for-each select="row">
              <tr>
                <th align="left"><xsl:value-of select="index"/>. <xsl:value-of select="@name"/></th>
                <xsl:for-each select="cell"><td><xsl:value-of select="value"/></td></xsl:for-each>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:for-each>
        <xsl:if test="not(/*/matrix)"><p>No matrix.</p></xsl:if>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
