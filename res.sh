# ресурсы AAR и приложения — в target/app.ap_, их R — в target/classes
set -e
cd "$(dirname "$0")"; t=target; rm -rf $t/res; mkdir -p $t/res $t/classes $t/test-classes/com/android/tools
zips= pkgs=
for a in $t/aar/*.aar; do
  d=$t/res/$(basename $a .aar); unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -n "$(ls $d/res 2>/dev/null)" ] || continue
  aapt2 compile --dir $d/res -o $d.zip; zips="$zips $d.zip"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
awk '/ class /{t=$5} /static int/{printf "ru.zenvonex.kraska:%s/%s = 0x%x\n", t, $4, $6}' src/main/java/ru/zenvonex/prohodnaya/R.java > $t/res/ids.txt
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  $zips -R $t/res/app.zip --stable-ids $t/res/ids.txt --java $t/res/gen --extra-packages ${pkgs#:} -o $t/app.ap_
javac -encoding UTF-8 -d $t/classes $(find $t/res/gen -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $PWD/$t/app.ap_ > $t/test-classes/com/android/tools/test_config.properties
