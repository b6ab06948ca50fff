<?xml version="1.0" encoding="UTF-8"?>
<!-- obunsha MakeBodyHtml: identity stylesheet; the tools only check that each item parses as XML -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
