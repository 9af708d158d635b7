#!/bin/bash
# Compila os recursos com o aapt da Debian (pacotes aapt e android-framework-res): desempacota os
# aar que o Maven copiou para target/aar, junta as classes deles a target/classes, gera os R das
# bibliotecas e o target/app.apk que o Robolectric carrega. O R da app é o de src/main/java.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/aar-x $t/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res)
pacotes=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  [ -d "$d/res" ] || continue
  # O aapt1 não aceita três formas destas bibliotecas: <id name>, format em atributos android: e
  # @id/ antes de o id ser declarado.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
  pacotes+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")" -m -J $t/r -F $t/app.apk
rm $t/r/org/calrolor/csd/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=org.calrolor.csd
EOF
